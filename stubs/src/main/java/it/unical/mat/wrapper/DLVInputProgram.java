// Stand-in for the DLVWrapper API's DLVInputProgram: the program files and texts handed to DLV.
package it.unical.mat.wrapper;

/**
 * A DLV program made of files and texts.
 */
public interface DLVInputProgram {

	void addFile(String path);

	/**
	 * Program text handed to DLV on its standard input.
	 */
	void addText(String text);
}
