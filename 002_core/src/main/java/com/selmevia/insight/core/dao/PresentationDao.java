/*
 * Declares reads of presentations by id, by sample size, by owner, by criteria with a user, or
 * all, a total count, and save and delete of presentations, their slides and slide media.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.SearchCriteria;

import java.util.List;

/**
 * The presentations users make and their slides.
 */
public interface PresentationDao {

	Presentation getPresentation(int presentationId);

	List<Presentation> getPresentations(int sampleSize);

	List<Presentation> getPresentations(User user);

	/**
	 * Unlike the media-group search, this takes a User rather than a flag for non-public items.
	 */
	List<Presentation> getPresentations(SearchCriteria searchCriteria, User user);

	List<Presentation> getAllPresentations();

	int getTotalPresentation();

	void savePresentation(Presentation presentation);

	void deletePresentation(Presentation presentation);

	List<Slide> getSlides(Presentation presentation);

	void saveSlide(Slide slide);

	/**
	 * Saves the media of a slide, apart from saveSlide.
	 */
	void saveSlideMedia(Slide slide);

	void deleteSlide(Slide slide);

	/**
	 * Removes one SlideMedia from a slide; deleteAllSlideMedia removes all of them.
	 */
	void deleteSlideImage(Slide slide, SlideMedia slideMedia);

	void deleteAllSlideMedia(Slide slide);

	/**
	 * Takes only a media id, so it is not limited to one slide or presentation.
	 */
	void deleteSlideImagesByMediaId(String mediaId);
}
