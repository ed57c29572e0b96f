// Stand-in for KNIME, the host program that loads this plug-in: what KNIME runs when it starts.
package org.knime.core.util;

public interface IEarlyStartup {

	void run();

}
