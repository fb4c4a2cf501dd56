package com.zalnoren.mbs.impl.inventory.dmt;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Dictionary;
import java.util.LinkedList;
import java.util.List;

import org.apache.felix.inventory.Format;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.Uri;

/** The Device Management Tree Printer
 *  This Printer uses classes from the 'org.osgi.service.dmt' package to
 *  traverse the DMT Tree.
 **/
public final class Printer extends AbstractPrinter
    implements ManagedService {

    /** Path match return codes */
    private static final int NO_MATCH = 0;
    /**
     * The codes are bit flags. MATCH_FULL equals MATCH_CHILDREN | MATCH_PRINT, and callers test
     * each bit on its own.
     */
    private static final int MATCH_CHILDREN = 1;
    private static final int MATCH_PRINT = 2;
    private static final int MATCH_FULL = 3;

    /** Managed Service PID */
    public static final String PID =
        "osgimobile.dmt.printer.config.pid";

    /** The include/exclude properties.*/
    private static final String PROP_INCLUDE = "include";
    private static final String PROP_EXCLUDE = "exclude";

    /** Constants for pattern matching */
    private static final String WILDCARD =
        "*";
    private static final String WILDCARD_SFX =
        "/*";
    private static final String EMPTY_STRING =
        "";

    /** Pattern used to indicate line break */
    private static final String LINE_BREAK =
        "\n   ";

    /** Pattern used for formating the output of different field names */
    private static final Object EQUAL_SIGN =
        " = ";

    /** Default node name pattern for the Inventory. */
    private final static String [] INCLUDES_DEFAULT =
        new String [] { WILDCARD };


    /** Arrays used to keep the node name patterns
        which define the print filter */
    private String [] included =
        INCLUDES_DEFAULT;

    private String [] excluded;

    /** Prepares the printer for used.
        @param context The bundle context. It is used to
               get services.
    */
    public Printer (BundleContext context) {
        // The printer supports JSON and TEXT, the two formats that print() handles.
        super (context, "DMT", new Format [] { Format.JSON, Format.TEXT });
    }

    /** Handles changes of Inventory properties.
        @param properties The configuration properties.
    */
    public void updated (Dictionary properties)
        throws ConfigurationException {

        // With no configuration, everything is included and nothing is excluded.
        if (properties == null) {
            // configuration does not exists -> set default values
            included = INCLUDES_DEFAULT;
            excluded = null;
            return;
        }

        // read the node name patterns
        String []  include = (String [])properties.get (PROP_INCLUDE);
        // The fields are assigned only after both arrays are validated. A ConfigurationException
        // from fillFilters therefore leaves the previous filters in effect.
        String [] exclude = (String [])properties.get (PROP_EXCLUDE);
        String [] lIncluded = null;
        String [] lExcluded = null;

        // initialize include array
        if (include != null) {
            lIncluded = fillFilters (PROP_INCLUDE, include);
        }

        // initialize excluded array
        if (exclude != null) {
            lExcluded = fillFilters (PROP_EXCLUDE, exclude);
        }

        // update filters
        included = lIncluded == null ? INCLUDES_DEFAULT:lIncluded;
        excluded = lExcluded;
    }

    /* Fills filters with specified list of nodes */
    private String [] fillFilters (String propName, String [] filters)
        throws ConfigurationException {

        List <String> listFilters = new LinkedList <String> ();
        for (int i = 0; i < filters.length; i++) {
            // Empty entries are skipped rather than rejected.
            if (EMPTY_STRING.equals (filters [i])) {
                continue;
            }
            // Only "*" or an absolute URI is accepted. Any other value rejects the whole property.
            if (filters [i].equals (WILDCARD) ||
                Uri.isAbsoluteUri (filters [i])) {
                listFilters.add (filters [i]);
            } else {
                throw new ConfigurationException
                    (propName, "Invalid node name filter.");
            }
        }

        // Returns null when every entry was empty. updated() then falls back to "*" for includes
        // and to no exclusion.
        return !listFilters.isEmpty () ?
            listFilters.toArray (new String [listFilters.size ()]) : null;
    }


    /* Prints the DMT structure */
    public final void print (PrintWriter pw, Format format, boolean isZip) {

        // Any format other than JSON, including null, produces text.
        if (Format.JSON.equals (format)) {
            // print inventory in JSON format
            printJSON (pw);
        } else {
            // print inventory in text format
            printText (pw, isZip);
        }
    }

    /* Prints DMT configuration  */
    private void printText (PrintWriter pw,
                            boolean zip) {

        // In text mode the zip flag selects the detailed output for each node.
        boolean isNodeDetails = zip;

        // assign patterns to local variable
        String[] includedFilters = included;
        // The arrays are copied to locals so that one traversal uses the same arrays throughout,
        // even if updated() replaces the fields meanwhile.
        String [] excludedFilters = excluded;

        // add root of the tree to be processed
        List <String> nodesToProcess = new LinkedList <String> ();
        // "." is the root of the tree, so the walk starts there.
        nodesToProcess.add (".");

        // get DmtAdmin
        DmtAdmin da = getService (DmtAdmin.class);

        // prepare to print DMT structure
        if (null == da) {
            pw.println ("Status: DmtAdmin Service not available");
        } else {
            // obtain new Session
            DmtSession session = null;
            try {
                // A shared-lock session opened on the root is enough, since the printer only
                // reads.
                session = da.getSession (".",
                                         DmtSession.LOCK_TYPE_SHARED);
                try {
                    printConfiguration (session, pw, nodesToProcess,
                                        includedFilters, excludedFilters,
                                        isNodeDetails);
                } finally {
                    // Closing in finally releases the session even when printing fails. A
                    // DmtException from close is reported by the catch below.
                    session.close ();
                }
            } catch (DmtException ex) {
                // handle exception
                handleException
                    (ex, "Error while printing DMT configuration.", pw);
            }
        }
    }

    /** Traverses the device management tree, starting
        from Root nodes */
    private void printConfiguration (DmtSession session, PrintWriter writer,
                                     List <String> nodesToProcess,
                                     String [] includedFilters,
                                     String [] excludedFilters,
                                     boolean details) {

        int filterMatchCode;

        // traverse the tree
        while (!nodesToProcess.isEmpty ()) {

            String node = nodesToProcess.remove (0);
            // the node has children to be processed
            // try to match it against included filter
            filterMatchCode = matchFilters (node, includedFilters, true);
            // Errors are caught per node, so one unreadable node reports an error and the walk
            // continues with the rest.
            try {
                // Children are queued before the node is printed. If reading them throws, this
                // node is not printed either.
                if (0 != (filterMatchCode & MATCH_CHILDREN) &&
                    !session.isLeafNode (node)) {
                    // get node's children
                    addChildrenToProcess (session, node, nodesToProcess);
                }

                if (0 != (filterMatchCode & MATCH_PRINT) &&
                    matchFilters (node, excludedFilters, false) == NO_MATCH) {
                    // obtain and print the short or long info about node
                    writer.println (!details ?
                                        getShortInfo (session, node) :
                                        getLongInfo (session, node));
                }
            } catch (Exception ex) {
                // handle exception
                handleException
                    (ex, "Error while printing DMT configuration.", writer);
            }
        }
    }

    /* Matches node name against node name patterns */
    private int matchFilters (String node, String[] filters,
                              boolean isIncludeFilter) {

        int filterMatchCode = NO_MATCH;

        // A null array matches nothing. The excluded array is null when no exclude patterns are
        // configured.
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                // Include results are OR-ed together. One filter granting children and another
                // granting print add up to MATCH_FULL, and then no further filter can add
                // anything.
                filterMatchCode |= checkFilter (node, filters [i],
                                                isIncludeFilter);
                if (filterMatchCode == MATCH_FULL) {
                    return MATCH_FULL;
                }
                // For exclude filters the first hit of any kind is enough to stop printing.
                if (!isIncludeFilter && filterMatchCode > NO_MATCH) {
                    return filterMatchCode;
                }
            }
        }

        return filterMatchCode;
    }
    /* Reads the children of the specified node */
    private static final void addChildrenToProcess
        (DmtSession session, String node,
         List<String> nodesToProcess) throws DmtException {

        // Child names are relative, so the full path is built as node + '/' + name, e.g. "." and
        // "A" give "./A".
        String [] children = session.getChildNodeNames (node);
        for (int i = 0; i < children.length; i++) {
            // Each child is inserted at the front, so the walk is depth-first pre-order, with
            // siblings in reverse order. Children a, b, c of "./X" become "./X/c", "./X/b",
            // "./X/a" at the head of the list.
            nodesToProcess.add (0, node + '/' + children [i]);
        }
    }

    /** Checks if the node belongs or matches to the node filter.
        An <code>int</code> is returned as result. There are four
        possible values. They are defined in this class
        and points how much the node matches the filter.
        NO_MATCH - there is no match between the filter and the node and the
        node should not be printed.
        MATCH_CHILDREN - the node has children on deeper levels which are decendants to the
        node represented by the filter, but the obtained node itself does not match
        directly to the filter.
        MATCH_PRINT - the filter is a full match for the node and it should be printed.
        MATCH_FULL - the node is MATCH_PRINTed and we must also printed the children
        nodes on deperes levels. */
    private final int checkFilter (String node, String filter,
                                   boolean isIncludedFilter) {

        // any subnode
        if (WILDCARD.equals (filter)) {
            return MATCH_FULL;
        }

        // exact path
        if (node.equals (filter)) {
            return MATCH_PRINT;
        }

        int matchCode = MATCH_FULL;
        // wildcard suffix
        int limit;
        if (filter.endsWith (WILDCARD_SFX)) {
            limit = filter.length () - 2;
            if (limit < node.length ()) {
                if ('/' != node.charAt (limit)) {
                    return NO_MATCH;
                }
            }
        } else {
            limit = filter.length ();
            if (limit < node.length ()) {
                return NO_MATCH;
            }
        }

        // The node is shorter than the filter path. An include filter still wants it if it is an
        // ancestor. For node "./A" and filter "./A/B/C" the filter has '/' at index 3, so the
        // node's children are visited but the node itself is not printed.
        if (limit > node.length ()) {
            // Exclude filters skip the ancestor test. Excluding a node only stops it from
            // printing; its descendants are still visited.
            if (!isIncludedFilter) {
                // no need to check whether the node
                // is prefix of the exception node
                return NO_MATCH;
            }

            // is the node a prefix
            if (filter.charAt (node.length ()) != '/') {
                return NO_MATCH;
            }

            // now we know that the node is a prefix
            limit = node.length ();
            matchCode = MATCH_CHILDREN;
        }

        for (int i = 0; i < limit; i++) {
            if (filter.charAt (i) != node.charAt (i)) {
                return NO_MATCH;
            }
        }
        return matchCode;
    }

    /* Prints only the value of the node */
    private static final String getShortInfo (DmtSession session,
                                              String node) {

        DmtData data = null;
        try {
            data = session.getNodeValue (node);
        } catch (Exception ex) {
            // FEATURE_NOT_SUPPORTED is not treated as an error, and only the node name is printed.
            // Other failures are printed after the name.
            if (!(ex instanceof DmtException) ||
                ((DmtException) ex).getCode () !=
                DmtException.FEATURE_NOT_SUPPORTED) {
                return node + " - " + ex.toString ();
            }
        }
        // The output is the node path, '-', the value, and the format name in parentheses.
        return data != null ? (node + "-" + data.toString () + " (" +
                               data.getFormatName () + ")") : node;
    }

    /* Prints complete information for the specified node */
    private static final String getLongInfo (DmtSession session,
                                             String node)
        throws DmtException {
        StringBuffer info = new StringBuffer ();
        info.append (node);

        // print Leaf
        printFieldName ("Leaf", info);
        // This call is outside any try. A DmtException here drops the whole entry, and the caller
        // reports the error instead.
        info.append (session.isLeafNode (node));
        // Each attribute is read in its own try, so one failing getter still leaves the others in
        // the output.
        try {
            // print as much information as possible
            DmtData data = session.getNodeValue (node);
            printField ("Format", data.getFormatName (), info);
            printField ("Value", data.toString (), info);
        } catch (Exception ex) {
            // An unsupported value is omitted without notice. Any other failure is shown as the
            // Value field.
            if (!(ex instanceof DmtException) ||
                ((DmtException) ex).getCode () !=
                DmtException.FEATURE_NOT_SUPPORTED) {
                printField ("Value", ex.toString (), info);
            }
        }
        // print type
        try {
            printField ("Type", session.getNodeType (node), info);
        } catch (Exception ex) {
            printField ("Type", ex.toString (), info);
        }
        // print ACL
        try {
            printField ("ACL", session.getNodeAcl (node), info);
        } catch (Exception ex) {
            printField ("ACL", ex.toString (), info);
        }

        // print effective ACL
        try {
            printField ("Effective ACL",
                        session.getEffectiveNodeAcl (node), info);
        } catch (Exception ex) {
            printField ("Effective ACL", ex.toString (), info);
        }

        // print version. if not supported, omit
        try {
            int version = session.getNodeVersion (node);
            printFieldName ("Version", info);
            info.append (version);
        } catch (Exception ex) {
            if (!(ex instanceof DmtException) ||
                ((DmtException) ex).getCode () !=
                DmtException.FEATURE_NOT_SUPPORTED) {

                printField ("Version", ex.toString (), info);
            }
        }

        // print title. if not supported, omit
        try {
            printField ("Title", session.getNodeTitle (node), info);
        } catch (Exception ex) {
            if (!(ex instanceof DmtException) ||
                ((DmtException) ex).getCode () !=
                DmtException.FEATURE_NOT_SUPPORTED) {

                printField ("Title", ex.toString (), info);
            }
        }

        // print timestamp. if not supported, omit
        try {
            printField ("Timestamp",
                        session.getNodeTimestamp (node), info);
        } catch (Exception ex) {
            if (!(ex instanceof DmtException) ||
                ((DmtException) ex).getCode () !=
                DmtException.FEATURE_NOT_SUPPORTED) {

                printField ("Timestamp", ex.toString (), info);
            }
        }

        // print size. if not supported or not allowed, omit
        try {
            int size = session.getNodeSize (node);
            printFieldName ("Size", info);
            info.append (size);
        } catch (Exception ex) {
            // Size is also omitted when the command is not allowed. Any other failure is shown.
            if (!(ex instanceof DmtException) ||
                (((DmtException) ex).getCode () !=
                 DmtException.FEATURE_NOT_SUPPORTED &&
                 ((DmtException) ex).getCode () !=
                 DmtException.COMMAND_NOT_ALLOWED)) {

                printField ("Size", ex.toString (), info);
            }
        }

        // print meta node
        try {
            MetaNode meta = session.getMetaNode (node);
            if (meta != null) {
                printFieldName ("Scope", info);
                info.append (meta.getScope ());
                printField ("Description",
                            meta.getDescription (), info);
            }
        } catch (Exception ex) {
            // A meta node failure is appended on its own line, with no field name.
            info.append (LINE_BREAK).append (ex.toString ());
        }

        // The trailing line break leaves an indented empty line after each entry.
        info.append (LINE_BREAK);
        return info.toString ();
    }

    /* Prints information for specifed field */
    private static final void printField (String fieldName,
                                          Object fieldValue,
                                          StringBuffer builder) {

        // print if field value exists
        if (fieldValue != null && !EMPTY_STRING.equals (fieldValue)) {
            // Null or "" values produce no field at all, so an empty title simply does not appear.
            printFieldName (fieldName, builder);
            builder.append (fieldValue);
        }
    }

    /* Prints the name of the specifed field */
    private static final void printFieldName (String fieldName,
                                              StringBuffer builder) {

        // Each field starts on a new line indented by three spaces, written as "name = value".
        builder.append (LINE_BREAK).append (fieldName).append (EQUAL_SIGN);
    }

    /* Handles exception */
    private static final void handleException (Exception e, String message,
                                               PrintWriter pw) {

        pw.print ("Status: ");
        pw.print (message);
        pw.print (": ");
        pw.println (e.getMessage ());
        // The stack trace goes into the same output as the inventory.
        e.printStackTrace (pw);
    }

    private void printJSON(final PrintWriter out) {
        // assign patterns to local variable
        String[] includedFilters = included;
        String [] excludedFilters = excluded;

        // add root of the tree to be processed
        List <String> nodesToProcess = new LinkedList <String> ();
        nodesToProcess.add (".");

        // get DmtAdmin
        DmtAdmin da = getService (DmtAdmin.class);

        final JSONWriter pw = new JSONWriter(out);
        // The output is always one JSON array. Without DmtAdmin it stays empty, whereas text mode
        // prints a status line.
        pw.array();
        // prepare to print DMT structure
        if (null != da) {

            // obtain new Session
            DmtSession session = null;
            try {
                session = da.getSession (".",
                                         DmtSession.LOCK_TYPE_SHARED);
                // traverse the tree
                while (!nodesToProcess.isEmpty ()) {

                    String node = nodesToProcess.remove (0);
                    // the node has children to be processed
                    // try to match it against included filter
                    int filterMatchCode = matchFilters (node, includedFilters, true);
                    // Errors for a node become elements of the array, next to the node objects.
                    try {
                        if (0 != (filterMatchCode & MATCH_CHILDREN) &&
                            !session.isLeafNode (node)) {
                            // get node's children
                            addChildrenToProcess (session, node, nodesToProcess);
                        }

                        if (0 != (filterMatchCode & MATCH_PRINT) &&
                            matchFilters (node, excludedFilters, false) == NO_MATCH) {
                            nodeToJSON(session, node, pw);
                        }
                    } catch (Exception ex) {
                        // handle exception
                        handleException
                            (ex, "Error while printing DMT configuration.", pw);
                    }
                }
            } catch (DmtException e) {
                // If the session cannot be opened, a single error object is written and session
                // stays null.
                handleException(e, "Error getting DMT session", pw);
            } finally {
                // Close failures are ignored so that the array below is still closed.
                closeQuiet(session);
            }

        }
        // Every path reaches this line, so the array opened above is always closed.
        pw.endArray();
    }

    /**
     * An error entry is {"error": true, "message": ..., "stack": ...}, and the "error" key tells
     * it apart from node objects.
     */
    private static void handleException(Exception e, String message, JSONWriter pw) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        pw.object();
        pw.key("error");
        pw.value(true);
        pw.key("message");
        pw.value(message);
        pw.key("stack");
        pw.value(out.toString());
        pw.endObject();
    }

    private static void closeQuiet(DmtSession session) {
        if ( session != null ) {
            try {
                session.close();
            }
            catch (DmtException e) {
            }
        }
    }

    private static void nodeToJSON(final DmtSession session, final String node, final JSONWriter w) {
        // write all available information about the node as one object
        w.object();
        w.key("node");
        w.value(node);
        try {
            // Each value is fetched before its key is written. A getter that throws leaves no key
            // without a value, and the attribute is simply absent.
            final boolean val = session.isLeafNode (node);
            w.key("leaf");
            w.value(val);
        } catch (Exception e) {

        }
        // If getNodeValue fails, none of format, formatName or value appear. Unlike text mode,
        // every failure here is dropped without notice, not only FEATURE_NOT_SUPPORTED.
        try {
            // print as much information as possible
            DmtData data = session.getNodeValue (node);
            w.key("format");
            w.value(data.getFormat());
            w.key("formatName");
            w.value(data.getFormatName());
            w.key("value");
            w.value(data.toString());
        } catch (Exception ex) {
        }
        // print type
        try {
            final String val = session.getNodeType(node);
            w.key("type");
            w.value(val);
        } catch (Exception ex) {
        }
        // print ACL
        try {
            final Object val = session.getNodeAcl(node);
            w.key("acl");
            w.value(val);
        } catch (Exception ex) {
        }

        // print effective ACL
        try {
            final Object val = session.getEffectiveNodeAcl (node);
            w.key("effective_acl");
            w.value(val);
        } catch (Exception ex) {
        }

        // print version. if not supported, omit
        try {
            final int val = session.getNodeVersion(node);
            w.key("version");
            w.value(val);
        } catch (Exception ex) {

        }

        // print title. if not supported, omit
        try {
            final Object val = session.getNodeTitle (node);
            w.key("title");
            w.value(val);
        } catch (Exception ex) {
        }

        // print timestamp. if not supported, omit
        try {
            final Object val = session.getNodeTimestamp (node);
            w.key("timestamp");
            w.value(val);
        } catch (Exception ex) {
        }

        // print size. if not supported, omit
        try {
            final int val = session.getNodeSize (node);
            w.key("size");
            w.value(val);
        } catch (Exception ex) {
        }

        // print meta node
        try {
            MetaNode meta = session.getMetaNode (node);
            if (meta != null) {
                w.key("scope");
                w.value(meta.getScope());
                w.key("description");
                w.value(meta.getDescription());
            }
        } catch (Exception ex) {
        }
        w.endObject();
    }
}
