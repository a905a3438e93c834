package com.peltalor.api.demo;

import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;

/**
 * The {@link SessionFactory} for the demo api.
 */
public class DemoSessionFactory extends SessionFactory {

	@Override
	public Session getSession() {
		// Each call creates a new, independent demo session.
		return new DemoSession();
	}

}
