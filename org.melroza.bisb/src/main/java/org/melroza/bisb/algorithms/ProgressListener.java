/*
 * Callbacks an Algorithm sends each registered listener on plot updates and completion.
 */
package org.melroza.bisb.algorithms;

public interface ProgressListener {
    void plotsUpdated(Algorithm algorithm);
    void completed(Algorithm algorithm);
}
