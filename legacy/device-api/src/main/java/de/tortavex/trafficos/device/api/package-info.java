/**
 * Exports the device API package to other OSGi bundles as version 1.0.0.
 */
@Version("1.0.0")
@Export
package de.tortavex.trafficos.device.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
