/*
 * Stand-in for the platform's DmtAdmin (no implementation is served): a Device Management Tree
 * mapped onto a folder. Directories are interior nodes and files are leaves whose text is their
 * value; timestamp and size come from the file. What a folder cannot give answers
 * FEATURE_NOT_SUPPORTED, a missing node NODE_NOT_FOUND. The tree is read-only.
 */
package com.zalnoren.stubs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.osgi.service.dmt.Acl;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;

public class FolderDmtAdmin implements DmtAdmin {

	private final File root;

	public FolderDmtAdmin(File root) {
		this.root = root;
	}

	public DmtSession getSession(String subtreeUri) throws DmtException {
		return getSession(null, subtreeUri, DmtSession.LOCK_TYPE_EXCLUSIVE);
	}

	public DmtSession getSession(String subtreeUri, int lockMode) throws DmtException {
		return getSession(null, subtreeUri, lockMode);
	}

	public DmtSession getSession(String principal, String subtreeUri, int lockMode) throws DmtException {
		if (!root.isDirectory()) {
			throw new DmtException(subtreeUri, DmtException.NODE_NOT_FOUND, "No tree at " + root);
		}
		final Session session = new Session();
		return (DmtSession) Proxy.newProxyInstance(DmtSession.class.getClassLoader(), new Class<?>[] { DmtSession.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Method own;
						try {
							own = Session.class.getMethod(method.getName(), method.getParameterTypes());
						} catch (NoSuchMethodException e) {
							throw new DmtException((String) null, DmtException.FEATURE_NOT_SUPPORTED, method.getName());
						}
						try {
							return own.invoke(session, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	/** The calls of a read-only session that a folder can answer. */
	public final class Session {

		private File file(String uri) throws DmtException {
			if (!".".equals(uri) && !uri.startsWith("./")) {
				throw new DmtException(uri, DmtException.INVALID_URI, "Not an absolute URI");
			}
			File file = ".".equals(uri) ? root : new File(root, uri.substring(2));
			if (!file.exists()) {
				throw new DmtException(uri, DmtException.NODE_NOT_FOUND, "No such node");
			}
			return file;
		}

		public void close() {
		}

		public boolean isNodeUri(String uri) {
			try {
				return null != file(uri);
			} catch (DmtException e) {
				return false;
			}
		}

		public boolean isLeafNode(String uri) throws DmtException {
			return !file(uri).isDirectory();
		}

		public String[] getChildNodeNames(String uri) throws DmtException {
			String[] names = file(uri).list();
			if (null == names) {
				throw new DmtException(uri, DmtException.COMMAND_FAILED, "Cannot list the node");
			}
			Arrays.sort(names);
			return names;
		}

		public DmtData getNodeValue(String uri) throws DmtException {
			File file = file(uri);
			if (file.isDirectory()) {
				throw new DmtException(uri, DmtException.FEATURE_NOT_SUPPORTED, "Interior nodes have no value");
			}
			try {
				return new DmtData(new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
			} catch (IOException e) {
				throw new DmtException(uri, DmtException.COMMAND_FAILED, "Cannot read the node", e);
			}
		}

		/** Leaves are plain text; interior nodes have no type. */
		public String getNodeType(String uri) throws DmtException {
			return file(uri).isDirectory() ? null : "text/plain";
		}

		public Acl getNodeAcl(String uri) throws DmtException {
			return new Acl(file(uri).canWrite() ? "Get=*&Replace=*" : "Get=*");
		}

		public Acl getEffectiveNodeAcl(String uri) throws DmtException {
			return getNodeAcl(uri);
		}

		public Date getNodeTimestamp(String uri) throws DmtException {
			return new Date(file(uri).lastModified());
		}

		public int getNodeSize(String uri) throws DmtException {
			File file = file(uri);
			if (file.isDirectory()) {
				throw new DmtException(uri, DmtException.COMMAND_NOT_ALLOWED, "Interior nodes have no size");
			}
			return (int) file.length();
		}

		/** A folder holds no meta data. */
		public MetaNode getMetaNode(String uri) throws DmtException {
			file(uri);
			return null;
		}
	}
}
