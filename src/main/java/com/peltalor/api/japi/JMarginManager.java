package com.peltalor.api.japi;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasRatingException;
import com.peltalor.util.PropertyChangeSupportEx;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for managing JRatings and their exceptions. It
 * contains the ratingsMap which holds all JRatings keyed by upper-case name.
 * 
 */
public class JMarginManager extends PropertyChangeSupportEx {

	/**
	 * Keys are upper-cased rating names, so lookups ignore case; a null name stays a null key.
	 */
	private Map<String, JRating> ratingsMap = new HashMap<String, JRating>();

	public JMarginManager(JSession session) {
		session.registerUpdater(new JRatingExceptionUpdater(session));
		session.registerUpdater(new JRatingExceptionDelete(session));
	}

	public JRating getRating(String rating) {
		rating = rating != null ? rating.toUpperCase() : rating;
		return ratingsMap.get(rating);
	}

	void reset() {
		// Each rating is disposed before the map is cleared.
		for (JRating jr : ratingsMap.values()) {
			if (jr != null) {
				jr.dispose();
			}
		}
		ratingsMap.clear();
	}

	private class JRatingExceptionUpdater implements StasObjectListener<StasRatingException>, JAPIUpdater {

		private JSession session;

		JRatingExceptionUpdater(JSession session) {
			this.session = session;
		}

		@Override
		public void newObject(StasRatingException data, StasConnection connection) {
			if (connection != session.getConnection()) {
				return;
			}
			//make sure rating is uppercase
			String rating = data.getRatingName() != null ? data.getRatingName().toUpperCase() : data.getRatingName();
			JRating r = ratingsMap.get(rating);
			if (r == null) {
				r = new JRating(data);
				ratingsMap.put(rating, r);
			}
			// A message with neither exchange nor account holds the rating's base values; any
			// other message is an exception to it.
			if (data.getExchangeName() == null && data.getTraderAccount() == null) {
				r.populateValues(data);
			} else {
				r.addException(data);
			}
			// The property name is the rating, so listeners can filter by it; the old value is
			// null so that the event is fired.
			firePropertyChange(rating, null, "");
		}

		@Override
		public void start() {
			StasRatingException.MESSAGE_HANDLER.addListener(this);
			StasRatingException.MESSAGE_HANDLER_UPD.addListener(this);
		}

		@Override
		public void stop() {
			StasRatingException.MESSAGE_HANDLER.removeListener(this);
			StasRatingException.MESSAGE_HANDLER_UPD.removeListener(this);
		}

		@Override
		public StasConnection getConnection() {
			return session.getConnection();
		}

	}

	private class JRatingExceptionDelete implements StasObjectListener<StasRatingException>, JAPIUpdater {

		private JSession session;

		JRatingExceptionDelete(JSession session) {
			this.session = session;
		}

		@Override
		public void newObject(StasRatingException data, StasConnection connection) {
			if (connection != getConnection()) {
				return;
			}
			//make sure rating is uppercase
			String ratingName = data.getRatingName() != null ? data.getRatingName().toUpperCase() : data.getRatingName();
			JRating r = ratingsMap.get(ratingName);
			if (r != null) {
				// A base-level delete drops the whole rating; otherwise only the matching
				// exception is removed.
				if (data.getExchangeName() == null && data.getTraderAccount() == null) {
					ratingsMap.remove(ratingName);
				} else {
					r.removeException(data);
				}
			}
			// Fired under the upper-cased name the positions listen to, even when the rating was
			// unknown.
			firePropertyChange(ratingName, null, "");
		}

		@Override
		public void start() {
			StasRatingException.MESSAGE_HANDLER_DEL.addListener(this);
		}

		@Override
		public void stop() {
			StasRatingException.MESSAGE_HANDLER_DEL.removeListener(this);
		}

		@Override
		public StasConnection getConnection() {
			return session.getConnection();
		}

	}
}
