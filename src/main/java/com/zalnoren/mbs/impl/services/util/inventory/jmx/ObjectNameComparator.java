/*
 * Orders JMX object names by domain, then by the "type" key property, then by canonical name.
 * getInstance hands out one shared instance, created on first call.
 */
package com.zalnoren.mbs.impl.services.util.inventory.jmx;

import java.util.Comparator;

import javax.management.ObjectName;

class ObjectNameComparator implements Comparator<ObjectName> {

    private static ObjectNameComparator instance;
    public static final ObjectNameComparator getInstance() {
        if (null == instance) {
            instance = new ObjectNameComparator();
        }
        return instance;
    }

    private ObjectNameComparator() {}
    
    public int compare(final ObjectName o1, final ObjectName o2) {

        int domainDiff = o1.getDomain().compareTo(o2.getDomain());
        if (domainDiff != 0) {
            return domainDiff;
        }

        String t1 = o1.getKeyProperty("type");
        String t2 = o2.getKeyProperty("type");

        // A name without a "type" key compares as an empty string, so it sorts before every typed
        // name in the same domain.
        if (t1 == null) t1 = "";
        if (t2 == null) t2 = "";

        int typeDiff = t1.compareTo(t2);
        // The canonical name settles remaining ties, so two different names never compare as
        // equal.
        return typeDiff != 0 ? typeDiff : o1.getCanonicalName().compareTo(o2.getCanonicalName());
    }
}
