/*
 * Guice bindings: one shared ServiceToTableMap and LoadingService, with LoadingActivity and
 * ContentSyncer injected for the delegate and syncer types.
 */
package com.zenvevia.amp.lib;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class AmpModule extends AbstractModule {

	public AmpModule() {
	}

	// bind the variables that are marked as @Inject
	@Override
	protected void configure() {
		this.bind(ServiceToTableMap.class).in(Singleton.class);
		this.bind(LoadingService.class).in(Singleton.class);
		this.bind(LoadingDelegate.class).to(LoadingActivity.class);
		this.bind(AbstractContentSyncer.class).to(ContentSyncer.class);
	}
}
