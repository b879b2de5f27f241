package brivevo;

import it.unical.mat.dlv.program.Literal;
import it.unical.mat.wrapper.DLVError;
import it.unical.mat.wrapper.DLVInputProgram;
import it.unical.mat.wrapper.DLVInputProgramImpl;
import it.unical.mat.wrapper.DLVInvocation;
import it.unical.mat.wrapper.DLVInvocationException;
import it.unical.mat.wrapper.DLVWrapper;
import it.unical.mat.wrapper.Model;
import it.unical.mat.wrapper.ModelHandler;
import it.unical.mat.wrapper.ModelResult;
import it.unical.mat.wrapper.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs DLV on a program given as lines of text and returns the literals of its answer set.
 */
public class DLVReasonerFront {

	/**
	 * dlvpath must end with a separator; the executable is dlvpath+"dlv.exe". Each literal is
	 * returned as text without a trailing ".". DLV errors are only printed.
	 */
	public List<String> instancequery(List<String> program, String dlvpath) {

		final List<String> result = new ArrayList<String>();

		DLVInputProgram inputProgram = new DLVInputProgramImpl();
		StringBuilder text = new StringBuilder();
		for (String line : program) {
			text.append(line).append("\n");
		}
		inputProgram.addText(text.toString());

		DLVInvocation invocation = DLVWrapper.getInstance().createInvocation(dlvpath + "dlv.exe");
		try {
			invocation.setInputProgram(inputProgram);
			invocation.subscribe(new ModelHandler() {
				@Override
				public void handleResult(DLVInvocation invocation, ModelResult modelResult) {
					Model m = (Model) modelResult;
					for (m.beforeFirst(); m.hasMorePredicates(); ) {
						Predicate p = m.nextPredicate();
						for (; p.hasMoreLiterals(); ) {
							Literal l = p.nextLiteral();
							result.add(l.toString());
						}
					}
				}
			});

			invocation.run();
			// The handler has filled result once DLV has finished.
			invocation.waitUntilExecutionFinishes();

			List<DLVError> errors = invocation.getErrors();
			if (errors.size() > 0) {
				System.err.println(errors);
			}
		} catch (DLVInvocationException ex) {
			ex.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

}
