// Stand-in for DReW's RLProgramStorerImpl: writes a compiled ontology's datalog in DLV format.
package org.semanticweb.drew.dlprogram.format;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.semanticweb.drew.dlprogram.model.ProgramStatement;

/**
 * Writes one statement a line.
 */
public class RLProgramStorerImpl implements DLProgramStorer {

	@Override
	public void store(List<ProgramStatement> program, Writer writer) throws IOException {
		for (ProgramStatement statement : program) {
			writer.write(statement.toString());
			writer.write('\n');
		}
	}
}
