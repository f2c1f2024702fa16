package com.selmevia.orion.editor.web;

/**
 * The message keys of the cataloguing editor, each naming its entry in the editor's message
 * bundle.
 */
public class MessageManager {

	/**
	 * Each string must match a key in the message bundle. Renaming one without the bundle makes
	 * the lookup fail at runtime.
	 */
	public enum MessageKeys {

		/** Settings kept in the bundle */
		APPLICATION_CONTEXT("app.url.context"),
		LIBRARY_INSTITUTION_ID("library.institution.id"),
		RECORD_EDITOR_FIELD_LIST_ALL_MAX("recordEditor.field.list.all.max"),

		/** Labels */
		MEDIA_FIELD_FILENAME_TITLE("media.field.filename.title"),
		MEDIA_INFO_CUSTOM_FIELDS_TITLE("media.info.custom.fields.title"),
		SUPPL_INFO_TITLE("media.info.suppl.title"),
		SEARCH_MEDIA_METADATA_FIELDS("search.media.metadata.fields"),
		RECORD_EDITOR_FIELD_LIST_ALL_MSG("recordEditor.field.list.all.msg"),
		LABEL_INFO_SHOW_ALL("label.info.show.all"),

		/** Results of media actions in the thumbnail view */
		THUMBNAIL_MEDIA_COPY_SUCCEEDED("thumbnail.media.copy.succeeded"),
		THUMBNAIL_MEDIA_COPY_FAILED("thumbnail.media.copy.failed"),
		THUMBNAIL_MEDIA_MOVE_SUCCEEDED("thumbnail.media.move.succeeded"),
		THUMBNAIL_MEDIA_MOVE_FAILED("thumbnail.media.move.failed"),
		THUMBNAIL_MEDIA_MOVE_CLOUD_NOT_ENABLED("thumbnail.media.move.cloud.not.enabled"),

		/** Errors of the collection and template editors */
		ERROR_COLLECTION_NAME_EXISTS("error.collection.name.exists"),
		ERROR_INVALID_TEMPLATE("error.template.invalid"),
		ERROR_TEMPLATE_EXISTS("error.template.exists"),
		ERROR_TEMPLATE_NAME_BLANK("error.template.name.blank"),
		ERROR_TEMPLATE_NAME_NUMERIC("error.template.name.numeric"),
		ERROR_UNEXPECTED_ERROR("error.unexpected");

		private String messageKey;

		private MessageKeys(String messageKey) {
			this.messageKey = messageKey;
		}

		/**
		 * This is the bundle key passed to the message source, not the message text.
		 */
		public String getValue() {
			return messageKey;
		}
	}
}
