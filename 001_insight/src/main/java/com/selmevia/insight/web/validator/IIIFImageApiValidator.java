package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.dao.exceptions.IIIFException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IIIFImageApiValidator {

	/**
	 * These are characters that must appear percent-encoded in an identifier.
	 */
	private static final Pattern IIIF_IDENTIFIER_INVALID_CHARS = Pattern.compile("[/?#\\[\\]@]|%(?![0-9A-Fa-f]{2})");

	public static boolean validate(String identifier, String region, String size, String rotation,
			String quality, String format) throws IIIFException {
		// isValid is never changed, so validate returns false on success. Callers detect failure
		// by the thrown IIIFException, not by the return value.
		boolean isValid = false;
		
		if (!validateIdentifer(identifier)) {
			throw new IIIFException("Un encoded Identifier");
		}
		
		try {
			if (!validateRegion(region)) {
				throw new IIIFException("Invalid Region");
			}
		} catch (Exception e) {
			// NumberFormatException and IndexOutOfBounds from parsing are folded into the same
			// Invalid Region error.
			throw new IIIFException("Invalid Region",e);
		}
		
		try {

			if (!validateSize(size)) {
				throw new IIIFException("Invalid Size");
			}
			
		} catch (Exception e) {
			throw new IIIFException("Invalid Size", e);
		}
		
		try {
			// Rotation must parse as a non-negative integer. A value like "90.5" or "!90" is
			// rejected here.
			if (Integer.parseInt(rotation) < 0) {
				throw new IIIFException("Invalid Rotation");
			}
		} catch (Exception e) {
			throw new IIIFException("Invalid Rotation");
		} 
			
		return isValid;

	}
	

	public static boolean validateIdentifer(String identifier) {
		
		Matcher m = IIIF_IDENTIFIER_INVALID_CHARS.matcher(identifier);
		// Passes if no reserved character and no lone percent sign is present.
		return !m.find();
	}
		
	
	/**	region parameters defined by the following
	 * 	(full|((pct:)?x,y,w,h))
	 * 	1. It is assumed that the first two fields (x,y), 
	 * 	are always positive, ranges for the 3rd and 4th fields are assumed 
	 * 	to be positive and never 0
	 * 	2. bad parameters are denied a the validation layer first
	 * 	TODO: add code to check for percentage inconsistencies
	 */
	public static boolean validateRegion(String region) {
		
		if(region.equals("full")){
			return true;
		}
		
		if(region.startsWith("pct:")){
			// substring(3) keeps the ':' of "pct:", so "pct:0,0,10,10" becomes ":0,0,10,10". Only
			// the last two fields are parsed, so the check still works.
			region = region.substring(3);
		}
		
		String[] regionParams = region.split(",");
		
		//make sure height and width are both positive definite integers
		//using > 0 because 0 height and width don't make sense
		if(regionParams.length == 4 && Integer.parseInt(regionParams[2]) > 0 && Integer.parseInt(regionParams[3]) > 0){
			return true;
		}
		
		return false;
		
	}
	
	
	/**	size parameters defined by the following
	 *  (full|((pct:)?x,)|((pct:),y)|((pct:)?x,y)|(!x,y)|(pct:)?x)
	 *  1. permutations of the 6 possibilities are validated
	 *  2. bad parameters are denied at the validation layer first
	 *  
	 * TODO: figure out if any of the below is invalid
	 * also check for percentage inconsistencies, formatting
	 * /full/^pct:100/0/default.png
	 * 100% of the image's width and height
	 * 
	 * /full/^pct:50/0/default.png
	 * 50% of the image's width and height
	 * 
	 */
	public static boolean validateSize(String size) {
		
		if(size.equals("full")){
			return true;
		}
		
		if(size.startsWith("pct:")){
			size = size.substring(4);
		}
		else if(size.startsWith("!") || size.startsWith(",")){
			size = size.substring(1);
		}
		
		// A trailing comma is dropped by split, so "200," gives one element and is checked as a
		// width only.
		String[] sizeParams = size.split(",");
		
		//this first, simple case can either be the image's width or the images height
		//this basically scales the image proportionally
		//make sure that all integers are > 0 and are possitive definite
		if(sizeParams.length == 1){
			if(Integer.parseInt(sizeParams[0]) > 0){
				return true;
			}
		}
		else{
			if(Integer.parseInt(sizeParams[0]) > 0 && Integer.parseInt(sizeParams[1]) > 0){
				return true;
			}
		}
		
		return false;
		
	}

}
