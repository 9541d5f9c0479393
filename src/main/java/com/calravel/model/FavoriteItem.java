/*
 * Immutable holder (final fields) for one favorite entry: a title, a thumbnail address and the
 * program it came from. Each may be null.
 */
package com.calravel.model;

import androidx.annotation.Nullable;

import com.calravel.model.rbm.data.Program;

public class FavoriteItem {
	
	@Nullable 
	public final Program program;
	
	@Nullable 
	public final String title;
	
	@Nullable 
	public final String thumbUrl;

	public FavoriteItem(@Nullable String title, @Nullable String thumbUrl, @Nullable Program program) {
		this.title = title;
		this.thumbUrl = thumbUrl;
		this.program = program;
	}
	
	/**
	 * Takes the title and logo header from the program, which must be non-null here.
	 */
	public static FavoriteItem create(Program it) {
		return new FavoriteItem(it.getTitle(), it.getProgramLogo(), it);
	}

}
