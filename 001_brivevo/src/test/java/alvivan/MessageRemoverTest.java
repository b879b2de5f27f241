package alvivan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both removers take the ORDERS messages out of an EDI ontology and save it beside the input.
 */
public class MessageRemoverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs a job that ends with System.exit. The exit is turned into an error here, which no catch
	 * of an exception in the job takes.
	 */
	public static void runToExit(Job job) throws Exception {
		class Exit extends Error {
		}
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			job.run();
			fail("the job ends the program");
		} catch (Exit expected) {
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	public void removesTheMessagesOfTheTypeAndSavesBesideTheInput() throws Exception {
		for (int remover = 1; remover <= 2; remover++) {
			File in = tmp.newFile("edi" + remover + ".owl");
			Files.copy(getClass().getResourceAsStream("/orders.owl"), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// removeMessage ends with System.exit.
			runToExit(remover == 1 ? () -> new MessageRemover().removeMessage(new String[] { "ORDERS" }, in.getPath())
					: () -> new MessageRemover2().removeMessage(new String[] { "ORDERS" }, in.getPath()));
			String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "edi" + remover + "_removeMSG.owl").toPath()), "UTF-8");
			for (String gone : new String[] { "Message-ORDERS-1-1", "RV-ORDERS-1-1-2", "RS-ORDERS-1-1-5", "IV-ORDERS-1-1-1", "SI-ORDERS-1-1-3" }) {
				assertFalse(remover + " " + gone, saved.contains(gone));
			}
			assertTrue(saved.contains("Message-ORDRSP-1-2"));
			assertTrue(saved.contains("RV-ORDRSP-1-2-1"));
			assertTrue(saved.contains("SI-ORDRSP-1-2-1"));
		}
	}
}
