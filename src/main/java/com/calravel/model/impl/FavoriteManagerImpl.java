/*
 * Keeps per-station favorites settings and items in preferences, with each key suffixed by the
 * station id so stations never share values. Each getter and setter delegates to one typed
 * preference of the Store. The layout position read back is also bounded by the station's current
 * layout count.
 */
package com.calravel.model.impl;

import android.content.Context;

import androidx.annotation.AnyThread;

import com.google.gson.reflect.TypeToken;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.model.FavoriteItem;
import com.calravel.model.FavoriteManager;
import com.calravel.model.rbm.data.Station;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

class FavoriteManagerImpl implements FavoriteManager {

	private final Station mStation;
	private final Store mStorage;

	FavoriteManagerImpl(Context context, Station station) {
		mStation = station;
		mStorage = new Store(station.getId());
	}

	@Override@AnyThread 
	public void setEnabled(boolean enabled) {
		// Setters write straight through to preferences, and AnyThread marks them as callable from
		// any thread.
		mStorage.enabled.set(enabled);
	}

	@Override
	public boolean isEnabled() {
		return mStorage.enabled.get();
	}

	@Override@AnyThread 
	public void setLayoutPosition(int pos) {
		mStorage.position.set(pos);
	}

	@Override
	public int getLayoutPosition() {
		// The stored value goes through LangUtils.intValue and then MathUtils.opt with bounds 0
		// and the layout count, so the result depends on the station's current layouts, not only
		// on what was stored.
		return MathUtils.opt(LangUtils.intValue(mStorage.position.get()), 0, getMaxPosition(mStation));
	}

	@Override
	public List<FavoriteItem> getFavorites() {
		// When nothing was stored for this station, this is the shared Collections.emptyList
		// default, which cannot be modified.
		return mStorage.items.get();
	}

	@Override@AnyThread 
	public void store(List<FavoriteItem> list) {
		mStorage.items.set(list);
	}
	
	private static int getMaxPosition(Station station) {
		return station.getStationLayouts().size();
	}
	
	/**
	 * Favorites settings and items storage
	 */
	private static class Store extends SimplePreferences {
		
		public final Pref<Boolean> enabled;
		public final Pref<Integer> position;
		public final Pref<List<FavoriteItem>> items;
		
		Store(int stationId) {
			// All stations share one preference set name; the keys tell them apart, e.g. station
			// 12 uses enabled_12, position_12 and items_12.
			super("FavoriteManger");
			// Defaults come from app resources, so they can differ by build or configuration
			// without code changes.
			final boolean defaultEnabled = Ctx.resBool(R.bool.favorites_enabled_by_default);
			final int defaultPos = Ctx.resInt(R.integer.favorites_position_default);
			final List<FavoriteItem> emptyList = Collections.emptyList();
			enabled = pref("enabled_"+stationId, Boolean.TYPE, defaultEnabled);
			position = pref("position_"+stationId, Integer.TYPE, defaultPos);
			items = pref("items_"+stationId, FavoriteListTypeToken.TYPE, emptyList);
		}
		
		/**
		 * Captures the generic List<FavoriteItem> type, which a plain class literal cannot
		 * express, for storing and reading the list preference.
		 */
		private static class FavoriteListTypeToken extends TypeToken<List<FavoriteItem>> {
			static final Type TYPE = new FavoriteListTypeToken().getType();
		}

	}
	
}
