// Stand-in for DReW's DLProgramStorer: writes a datalog program in DLV format.
package org.semanticweb.drew.dlprogram.format;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.semanticweb.drew.dlprogram.model.ProgramStatement;

/**
 * Writes a datalog program in DLV format.
 */
public interface DLProgramStorer {

	void store(List<ProgramStatement> program, Writer writer) throws IOException;
}
