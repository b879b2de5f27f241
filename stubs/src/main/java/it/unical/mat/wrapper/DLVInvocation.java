// Stand-in for the DLVWrapper API's DLVInvocation: one run of a DLV executable on a program.
package it.unical.mat.wrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the DLV executable on the program's files (and its text, on standard input) and hands
 * every answer set it prints, a line such as {a, b("x")}, to each subscribed handler as a Model.
 */
public class DLVInvocation {

	private final String dlvPath;
	private DLVInputProgramImpl program;
	private List<String> filters = new ArrayList<String>();
	private boolean include;
	private final List<ModelHandler> handlers = new ArrayList<ModelHandler>();
	private final List<DLVError> errors = new ArrayList<DLVError>();
	private Process process;
	private Thread output;
	private Thread errorOutput;
	private final StringBuilder errorText = new StringBuilder();

	DLVInvocation(String dlvPath) {
		this.dlvPath = dlvPath;
	}

	public void setInputProgram(DLVInputProgram program) {
		this.program = (DLVInputProgramImpl) program;
	}

	/**
	 * With include, only these predicates are returned, else all but these.
	 */
	public void setFilter(List<String> predicates, boolean include) {
		this.filters = new ArrayList<String>(predicates);
		this.include = include;
	}

	public void subscribe(ModelHandler handler) {
		handlers.add(handler);
	}

	/**
	 * Starts the executable; the answer sets reach the handlers while it runs.
	 *
	 * @throws DLVInvocationException if the invocation has no program or has already run
	 * @throws IOException if the executable cannot be started
	 */
	public void run() throws DLVInvocationException, IOException {
		if (program == null) {
			throw new DLVInvocationException("no input program");
		}
		if (process != null) {
			throw new DLVInvocationException("the invocation has already run");
		}
		List<String> command = new ArrayList<String>();
		command.add(dlvPath);
		command.add("-silent");
		if (include && !filters.isEmpty()) {
			command.add("-filter=" + String.join(",", filters));
		}
		command.addAll(program.files);
		final String text = program.text.toString();
		if (!text.isEmpty()) {
			command.add("--");
		}
		process = new ProcessBuilder(command).start();
		final Process p = process;
		output = new Thread() {
			@Override
			public void run() {
				try (OutputStream in = p.getOutputStream()) {
					in.write(text.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					// DLV stopped before reading its input; its error output says why
				}
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = r.readLine()) != null) {
						if (line.startsWith("{")) {
							Model model = new Model(line, include ? new ArrayList<String>() : filters);
							for (ModelHandler h : handlers) {
								h.handleResult(DLVInvocation.this, model);
							}
						}
					}
				} catch (IOException e) {
					synchronized (errors) {
						errors.add(new DLVError(e.toString()));
					}
				}
			}
		};
		errorOutput = new Thread() {
			@Override
			public void run() {
				try (InputStream err = p.getErrorStream()) {
					errorText.append(new String(err.readAllBytes(), StandardCharsets.UTF_8));
				} catch (IOException e) {
					errorText.append(e.toString());
				}
			}
		};
		output.start();
		errorOutput.start();
	}

	/**
	 * Blocks until the executable has ended and every answer set has been handled.
	 *
	 * @throws DLVInvocationException if the invocation has not run or the wait is interrupted
	 */
	public void waitUntilExecutionFinishes() throws DLVInvocationException {
		if (process == null) {
			throw new DLVInvocationException("the invocation has not run");
		}
		try {
			output.join();
			errorOutput.join();
			int exit = process.waitFor();
			String text = errorText.toString().trim();
			synchronized (errors) {
				if (!text.isEmpty()) {
					errors.add(new DLVError(text));
				} else if (exit != 0) {
					errors.add(new DLVError(dlvPath + " exited with " + exit));
				}
			}
		} catch (InterruptedException e) {
			throw new DLVInvocationException("interrupted while waiting for " + dlvPath);
		}
	}

	/**
	 * What DLV reported on its error stream, complete once waitUntilExecutionFinishes returned.
	 */
	public List<DLVError> getErrors() {
		synchronized (errors) {
			return new ArrayList<DLVError>(errors);
		}
	}
}
