package com.zalnoren.mbs.impl.inventory.resman;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.inventory.Format;
import org.osgi.framework.BundleContext;

public final class Printer extends AbstractPrinter {

	private static final String SYSTEM_CONTEXT = "System Bundle";

	
	public Printer(BundleContext bundleContext) {
		super(bundleContext, "Resource Manager");
	}
	
	
	static final String[] FIELDS = 
			{
			"num_threads",  "num_sockets",   
			"num_violations", "intermediate_violation",
			"disk_usage", "open_files", "write_count", 
			"cpu_usage",
			"new_mem_size",   "old_mem_size",
			"mem_free",   "mem_used",   "mem_total"
			};
	
	
	
	
	/**
	 * Copies into a fresh map because print() removes keys as it shows them, so whatever is left
	 * afterwards is exactly the unshown rest.
	 */
	private static final Map toMap(Dictionary dict) {
		if (null==dict || dict.isEmpty()) return Collections.EMPTY_MAP;
		Map ret = new HashMap();
		
		Enumeration e = dict.keys();
		while(e.hasMoreElements()) {
			Object key=e.nextElement();
			Object val = dict.get(key);
			ret.put(key, val);
		}
		return ret;
	}
	

	/**
	 * Matches only the String codes "1" to "4"; any other value, including a non-String, prints as
	 * "#" followed by the value, e.g. "#7".
	 */
	private static final String policyName(Object num) {
		if (num.equals("1")) return "stop";
		if (num.equals("2")) return "disable";
		if (num.equals("3")) return "uninstall";
		if (num.equals("4")) return "blacklist";
		return "#"+num;
	}
	
	private static final void print(PrintWriter pw, String context, ResourceManager resman) {
		pw.print("Resource Information for context '"); pw.print(context); pw.println('\'');
		Map req = toMap(resman.getResourceRequirements(context));
		Map alloc = toMap(resman.getResourceAllocations(context));
		
		// first, print those standard information that has to be
		// considered independently, and print them first, so 
		// they stand out a little more (and they are a little easier
		// to grep for)
		
		Object tGroup = alloc.remove("context_thread_group");
		if (null != tGroup) {
			pw.print("  Thread Group: ");
			pw.println(tGroup);
		}
		Object bundles = alloc.remove("context_bundles");
		if(null != bundles) {
			pw.print("  Bundles: ");
			pw.println(bundles);
		}
		Object policy = req.remove("action_policy");
		if (null != policy) {
			pw.print("  Action Policy: ");
			pw.println(policyName(policy));
		}
		
		
		// remove any information that was already displayed
		req.remove("context_thread_group");
		req.remove("context_bundles");
		req.remove("context_name");
		
		alloc.remove("context_name");
		// The action policy is shown only from the requirements, so a copy among the allocations
		// is dropped.
		alloc.remove("action_policy");
		
		// for convenience, let's sort the fields that we
		// know of and have a constant name, so one can
		// grep for something really easy 
		
		
		for (int i=0;i<FIELDS.length;i++) {
			String key = FIELDS[i];
			// Removing from both maps keeps these known fields out of the "Other" lines printed
			// after the loop.
			Object  valReq  = req.remove(key);
			Object  valAloc = alloc.remove(key);
			print(pw, key, valReq, valAloc);
		}
		// We're through with all keys know to us.
		// If there's anything left, print them out.
		// -- If some new resource is added by the server than
		// it will automatically be covered here, although no
		// one will be able to grep for it because of changing
		// names
		if (!req.isEmpty()) {
			pw.print("  Other configured policy: "); pw.println(req);
		}
		
		if (!alloc.isEmpty()) {
			pw.print("  Other allocated resources: "); pw.println(alloc);
		}
		pw.println();
	}
	
	private static final void print(PrintWriter pw, Object key, Object valReq, Object valAloc) {
		// A configured value of "-1" hides the whole field, even when an allocation exists for it.
		if ("-1".equals(valReq)) return;
		// A field missing from both maps prints nothing; otherwise prints e.g. "  open_files: 10
		// configured, 3 allocated".
		if (null!=valReq || null!=valAloc) {
			pw.print("  "); pw.print(key); pw.print(": ");
			if (null!=valReq) {
				pw.print(valReq); pw.print(" configured");
			}
			if (null!=valAloc) {
				if (null!=valReq) {
					pw.print(", ");
				}
				pw.print(valAloc); pw.print(" allocated");
			}
			pw.println();
		}
	}

	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public final void print(PrintWriter pw, Format format, boolean isZip) {
		ResourceManager resman = getService(ResourceManager.class);
		if (null == resman) {
			pw.println("Status: no resource manager available");
			return;
		}
		String[] contexts = resman.listContextNames();
		if (contexts != null && contexts.length > 0) {
			pw.print("Status: printing information for ");
			pw.print(contexts.length);
			pw.println(" contexts");
		} else {
			pw.println("Status: no resource contexts available!");
		}
		pw.println();
		// The system context is always printed first, even when no context names are listed.
		print(pw, SYSTEM_CONTEXT, resman);
		for (int i=0;contexts!=null && i<contexts.length;i++) {
			String ctx = contexts[i];
			if (null == ctx) continue;
			// Skipped so the system context is not printed twice.
			if (SYSTEM_CONTEXT.equals(ctx)) continue; // already printed
			print(pw, ctx, resman);
		}
	}

}
