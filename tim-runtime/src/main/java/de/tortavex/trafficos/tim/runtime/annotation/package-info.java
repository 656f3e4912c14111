/**
 * Sets the annotation package version to 0.0.0 with a build timestamp qualifier.
 */
@Version("0.0.0.${tstamp}")
package de.tortavex.trafficos.tim.runtime.annotation;

import org.osgi.annotation.versioning.Version;
