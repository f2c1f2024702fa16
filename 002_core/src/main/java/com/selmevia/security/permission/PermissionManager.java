package com.selmevia.security.permission;

/**
 * The names of the roles and permissions that the applications check through Shiro. Permissions
 * read "action:resource[:collectionId]", e.g. "export:source:inst~coll~uniq".
 */
public final class PermissionManager {

	/**
	 * The permission names. The maximum export resolution is granted per collection as
	 * "maxexportres_&lt;n&gt;:&lt;collectionId&gt;".
	 */
	public enum Permissions {
		/**
		 * Only a prefix. Callers append the resolution, then ":" and the collection id, e.g.
		 * "maxexportres_1024:inst~coll~uniq".
		 */
		maxexportres_("maxexportres_"),
		library("access:library"),
		collectionManager("access:collectionmanager"),
		templateManager("access:templatemanager"),
		jp2kExport("export:jp2k"),
		sourceExport("export:source");

		private final String name;

		Permissions(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** The role that may do everything in the editor. */
	public static final String ROLE_SUPER_ADMIN = "superadmin";

	/**
	 * Holds only constants and static accessors, so it has no instances.
	 */
	private PermissionManager() {
	}

	public static String getRoleSuperAdmin() {
		return ROLE_SUPER_ADMIN;
	}

	/** Use of the library editor at all. */
	public static String getLunaLibrary() {
		return Permissions.library.toString();
	}

	/** Use of the collection editor. */
	public static String getLunaCollectionManager() {
		return Permissions.collectionManager.toString();
	}

	/** Use of the template (schema) editor. */
	public static String getLunaTemplateManager() {
		return Permissions.templateManager.toString();
	}

	/** Export of JPEG 2000 files; callers append ":" and the collection id. */
	public static String getLibraryEditorJp2kExport() {
		return Permissions.jp2kExport.toString();
	}

	/** Export of source files; callers append ":" and the collection id. */
	public static String getLibraryEditorSourceExport() {
		return Permissions.sourceExport.toString();
	}
}
