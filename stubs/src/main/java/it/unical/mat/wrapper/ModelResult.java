// Stand-in for the DLVWrapper API's ModelResult: a result handed to a ModelHandler.
package it.unical.mat.wrapper;

/**
 * A result of an invocation; each answer set is a Model.
 */
public interface ModelResult {
}
