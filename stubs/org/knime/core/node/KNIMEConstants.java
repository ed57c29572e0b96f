// Stand-in for KNIME, the host program that loads this plug-in: the version of the KNIME it stands for.
package org.knime.core.node;

public final class KNIMEConstants {

	/**
	 * Fixed here, unlike KNIME, which takes it from its bundle version.
	 */
	public static final int MAJOR = 5;

	public static final int MINOR = 4;

}
