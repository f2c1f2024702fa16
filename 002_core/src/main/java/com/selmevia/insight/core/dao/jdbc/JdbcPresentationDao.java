package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.SearchCriteria;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The presentations users make (PRESENTATION), their slides (SLIDE) and the images placed on the
 * slides (SLIDEIMAGE).
 */
public class JdbcPresentationDao extends JdbcBaseDao implements PresentationDao {

	/** The slide image columns; LEFT and TOP are SQL words, so they are quoted. */
	private static final String SLIDE_MEDIA_COLUMNS = "slideId, mediaId, displayOrder, \"LEFT\", \"TOP\", width, height";

	public JdbcPresentationDao() {
		super();
	}

	protected String getTableName() {
		return getMetadataBean(Presentation.class).getTableName();
	}

	protected String getSlideTableName() {
		return getMetadataBean(Slide.class).getTableName();
	}

	protected String getSlideMediaTableName() {
		return getMetadataBean(SlideImage.class).getTableName();
	}

	/**
	 * @return the presentation, or null.
	 */
	@Override
	public Presentation getPresentation(int presentationId) throws DataAccessException {
		try {
			return constructObject("SELECT * FROM " + getTableName() + " WHERE id = ?",
					new BeanHandler<Presentation>(Presentation.class), Integer.valueOf(presentationId));
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve presentation: " + presentationId, e);
		}
	}

	/**
	 * @return a sample of the presentations: the sampleSize most recently made ones, in storage
	 *         order (callers pick the publicly viewable ones, newest last).
	 */
	@Override
	public List<Presentation> getPresentations(int sampleSize) throws DataAccessException {
		// DESC with LIMIT picks the newest rows, and a negative size is clamped to LIMIT 0. With
		// ids 1 to 10 and a size of 3 the query yields 10, 9, 8, and the reverse makes it 8, 9,
		// 10.
		List<Presentation> presentations = queryPresentations("SELECT * FROM " + getTableName() + " ORDER BY id DESC LIMIT ?",
				Integer.valueOf(Math.max(sampleSize, 0)));
		Collections.reverse(presentations);
		return presentations;
	}

	/**
	 * @return the presentations the user owns (none for no user), in the order they were made.
	 */
	@Override
	public List<Presentation> getPresentations(User user) throws DataAccessException {
		if (user == null) {
			return new ArrayList<Presentation>();
		}
		return queryPresentations("SELECT * FROM " + getTableName() + " WHERE userId = ? ORDER BY id", Integer.valueOf(user.getId()));
	}

	/**
	 * @return the presentations of the criteria's users (when it names any) whose name or
	 *         description holds the search text, without the password protected ones unless the
	 *         criteria include locked ones; the publicly viewable ones and, when a user searches,
	 *         that user's own; ordered by name.
	 */
	@Override
	public List<Presentation> getPresentations(SearchCriteria searchCriteria, User user) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		// The search fills params with its own values first, and the user id below is appended
		// after them to match the placeholder order.
		StringBuilder query = startOwnedItemSearch(getTableName(), searchCriteria, params);
		if (query == null) {
			return new ArrayList<Presentation>();
		}

		if (user == null) {
			query.append(" AND publiclyViewable = TRUE");
		} else {
			// A signed-in user also finds their own presentations that are not public.
			query.append(" AND (publiclyViewable = TRUE OR userId = ?)");
			params.add(Integer.valueOf(user.getId()));
		}

		// id breaks ties between presentations of the same name, keeping the order stable.
		query.append(" ORDER BY displayName, id");
		return queryPresentations(query.toString(), params.toArray());
	}

	/**
	 * @return every presentation, in the order they were made.
	 */
	@Override
	public List<Presentation> getAllPresentations() throws DataAccessException {
		return queryPresentations("SELECT * FROM " + getTableName() + " ORDER BY id");
	}

	/**
	 * @return how many presentations others may view.
	 */
	@Override
	public int getTotalPresentation() throws DataAccessException {
		try {
			Number count = constructObject("SELECT COUNT(*) FROM " + getTableName() + " WHERE publiclyViewable = TRUE",
					new ScalarHandler<Number>(1));
			return count == null ? 0 : count.intValue();
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to count the presentations", e);
		}
	}

	/**
	 * Stores the presentation; a new one (id of zero or less) gets its id.
	 */
	@Override
	public void savePresentation(Presentation presentation) throws DataAccessException {
		try {
			saveObject(presentation);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save presentation: " + presentation, e);
		}
	}

	/**
	 * Removes the presentation with its slides and their images.
	 */
	@Override
	public void deletePresentation(Presentation presentation) throws DataAccessException {
		try {
			Integer id = Integer.valueOf(presentation.getId());
			// Images must go before their slides: this subquery finds the slides by presentation,
			// and once the slides are deleted it would match nothing and leave their images
			// behind.
			getQueryRunner().update("DELETE FROM " + getSlideMediaTableName() + " WHERE slideId IN (SELECT id FROM "
					+ getSlideTableName() + " WHERE presentationId = ?)", id);
			getQueryRunner().update("DELETE FROM " + getSlideTableName() + " WHERE presentationId = ?", id);
			// The presentation row goes last, after everything that refers to it.
			deleteObject(presentation);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete presentation: " + presentation, e);
		}
	}

	/**
	 * @return the slides of the presentation in their order, each with its images in their
	 *         stacking order (the media themselves are not loaded).
	 */
	@Override
	public List<Slide> getSlides(Presentation presentation) throws DataAccessException {
		List<Slide> slides = new ArrayList<Slide>();
		if (presentation == null) {
			return slides;
		}
		try {
			Integer id = Integer.valueOf(presentation.getId());
			// id breaks ties between slides with the same displayOrder.
			slides = constructObject("SELECT * FROM " + getSlideTableName() + " WHERE presentationId = ? ORDER BY displayOrder, id",
					new BeanListHandler<Slide>(Slide.class), id);
			Map<Integer, Slide> byId = new HashMap<Integer, Slide>();
			for (Slide slide : slides) {
				byId.put(Integer.valueOf(slide.getId()), slide);
			}
			// One join loads the images of all slides at once instead of one query per slide. They
			// are sorted by slide and then stacking order, so add() keeps each slide's order.
			List<SlideImage> images = constructObject("SELECT si.* FROM " + getSlideMediaTableName() + " si JOIN " + getSlideTableName()
					+ " s ON si.slideId = s.id WHERE s.presentationId = ? ORDER BY si.slideId, si.displayOrder, si.id",
					new BeanListHandler<SlideImage>(SlideImage.class), id);
			for (SlideImage image : images) {
				Slide slide = byId.get(Integer.valueOf(image.getSlideId()));
				if (slide != null) {
					slide.add(image);
				}
			}
			return slides;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the slides of presentation: " + presentation, e);
		}
	}

	/**
	 * Stores the slide itself (not its images); a new slide (id of zero or less) gets its id.
	 */
	@Override
	public void saveSlide(Slide slide) throws DataAccessException {
		try {
			saveObject(slide);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save slide: " + slide, e);
		}
	}

	/**
	 * Stores the images of the slide as the slide now holds them: updates the stored ones, inserts
	 * the new ones (giving them their ids) and removes the stored images the slide no longer holds.
	 */
	@Override
	public void saveSlideMedia(Slide slide) throws DataAccessException {
		try {
			List<Object> keptIds = new ArrayList<Object>();
			for (SlideMedia sm : slide.getSlideImages()) {
				// Every held image is pointed at this slide before saving, so an image taken from
				// another slide is stored under this one.
				sm.setSlideId(slide.getId());
				saveSlideMedia(sm);
				// The id is read after saving, so new images contribute the id they were just
				// given.
				keptIds.add(Integer.valueOf(sm.getId()));
			}

			StringBuilder delete = new StringBuilder("DELETE FROM " + getSlideMediaTableName() + " WHERE slideId = ?");
			// The slide id goes first to fill "slideId = ?", and the kept image ids follow from
			// index 1. Kept images 7 and 9 give "slideId = ? AND id NOT IN (?, ?)" with [slideId,
			// 7, 9].
			keptIds.add(0, Integer.valueOf(slide.getId()));
			// With no images kept the NOT IN clause is left out, because an empty list is not
			// valid SQL, and every stored image of the slide is removed.
			if (keptIds.size() > 1) {
				delete.append(" AND id NOT IN (");
				for (int i = 1; i < keptIds.size(); i++) {
					delete.append(i == 1 ? "?" : ", ?");
				}
				delete.append(")");
			}
			getQueryRunner().update(delete.toString(), keptIds.toArray());
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save the images of slide: " + slide, e);
		}
	}

	/**
	 * Updates the stored row of an image with an id, or inserts it as new.
	 */
	private void saveSlideMedia(SlideMedia sm) throws SQLException {
		// Media other than SlideImage are stored with zero position and size.
		double left = 0, top = 0, width = 0, height = 0;
		if (sm instanceof SlideImage) {
			SlideImage si = (SlideImage) sm;
			left = si.getLeft();
			top = si.getTop();
			width = si.getWidth();
			height = si.getHeight();
		}
		Object[] values = { Integer.valueOf(sm.getSlideId()), sm.getMediaId(), Integer.valueOf(sm.getDisplayOrder()),
				Double.valueOf(left), Double.valueOf(top), Double.valueOf(width), Double.valueOf(height) };

		if (sm.getId() > 0) {
			// The update takes the values in column order, plus the image id for "WHERE id = ?".
			Object[] params = new Object[values.length + 1];
			System.arraycopy(values, 0, params, 0, values.length);
			params[values.length] = Integer.valueOf(sm.getId());
			int updated = getQueryRunner().update("UPDATE " + getSlideMediaTableName()
					+ " SET slideId = ?, mediaId = ?, displayOrder = ?, \"LEFT\" = ?, \"TOP\" = ?, width = ?, height = ? WHERE id = ?", params);
			// When no row was updated (the stored row is gone), the image falls through to the
			// insert and gets a new id.
			if (updated > 0) {
				return;
			}
		}
		// The values array must stay in the order of SLIDE_MEDIA_COLUMNS.
		Number id = getQueryRunner().insert("INSERT INTO " + getSlideMediaTableName() + " (" + SLIDE_MEDIA_COLUMNS
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?)", new ScalarHandler<Number>(1), values);
		// The id changes only when the insert returns a generated key.
		if (id != null) {
			sm.setId(id.intValue());
		}
	}

	/**
	 * Removes the slide with its images.
	 */
	@Override
	public void deleteSlide(Slide slide) throws DataAccessException {
		try {
			// The slide's images go first, so none are left naming a removed slide.
			getQueryRunner().update("DELETE FROM " + getSlideMediaTableName() + " WHERE slideId = ?", Integer.valueOf(slide.getId()));
			deleteObject(slide);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete slide: " + slide, e);
		}
	}

	/**
	 * Removes one image from the slide, stored and held: the one of the image's id or, for an image
	 * not stored yet, the one of its media id.
	 */
	@Override
	public void deleteSlideImage(Slide slide, SlideMedia slideMedia) throws DataAccessException {
		try {
			// A stored image is deleted by its id, limited to this slide. An unstored one is
			// deleted by media id, which removes every image of that media on the slide.
			if (slideMedia.getId() > 0) {
				getQueryRunner().update("DELETE FROM " + getSlideMediaTableName() + " WHERE id = ? AND slideId = ?",
						Integer.valueOf(slideMedia.getId()), Integer.valueOf(slide.getId()));
			} else {
				getQueryRunner().update("DELETE FROM " + getSlideMediaTableName() + " WHERE slideId = ? AND mediaId = ?",
						Integer.valueOf(slide.getId()), slideMedia.getMediaId());
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete image " + slideMedia + " of slide: " + slide, e);
		}
		// The held images change only after the delete succeeded. A failure throws above and
		// leaves them as they were.
		for (Iterator<SlideMedia> it = slide.getSlideImages().iterator(); it.hasNext();) {
			SlideMedia held = it.next();
			if (slideMedia.getId() > 0 ? held.getId() == slideMedia.getId() : StringUtils.equals(held.getMediaId(), slideMedia.getMediaId())) {
				it.remove();
			}
		}
	}

	/**
	 * Removes every image of the slide, stored and held.
	 */
	@Override
	public void deleteAllSlideMedia(Slide slide) throws DataAccessException {
		try {
			getQueryRunner().update("DELETE FROM " + getSlideMediaTableName() + " WHERE slideId = ?", Integer.valueOf(slide.getId()));
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete the images of slide: " + slide, e);
		}
		// The held images are cleared only once the stored ones are gone.
		slide.getSlideImages().clear();
	}

	/**
	 * Takes a media off every slide it is placed on (when the media itself is removed).
	 */
	@Override
	public void deleteSlideImagesByMediaId(String mediaId) throws DataAccessException {
		try {
			getQueryRunner().update("DELETE FROM " + getSlideMediaTableName() + " WHERE mediaId = ?", mediaId);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to remove media " + mediaId + " from the slides", e);
		}
	}

	/**
	 * Runs a presentation query. Slides are not loaded here, only through getSlides.
	 */
	private List<Presentation> queryPresentations(String query, Object... params) throws DataAccessException {
		try {
			return constructObject(query, new BeanListHandler<Presentation>(Presentation.class), params);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve presentations", e);
		}
	}
}
