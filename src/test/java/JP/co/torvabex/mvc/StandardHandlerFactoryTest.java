/*
 * Checks that StandardHandlerFactory reads the command table of the request's remote user from
 * WEB-INF/<user>.commands, falls back to WEB-INF/default.commands, and gives an empty handler when
 * neither file exists. The servlet context is rooted in a temporary folder so that the files can
 * be written between lookups.
 */
package JP.co.torvabex.mvc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class StandardHandlerFactoryTest {
	@Rule
	public TemporaryFolder webapp = new TemporaryFolder();

	private static CommandHandler handler(MockServletContext context, String user) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteUser(user);
		// A new factory is made for every lookup, so no table read earlier can be reused.
		return new StandardHandlerFactory().getHandler(request, context);
	}

	@Test
	public void userCommandsElseDefaultCommands() throws Exception {
		File dir = webapp.newFolder("WEB-INF");
		// The file: prefix together with DefaultResourceLoader makes the mock context resolve
		// paths against the real temporary folder.
		MockServletContext context = new MockServletContext("file:" + webapp.getRoot().getPath(), new DefaultResourceLoader());
		// Before any commands file is written, the handler is empty.
		assertTrue(handler(context, "taro").isEmpty());

		Files.write(new File(dir, "default.commands").toPath(), "menu=MenuCommand\n".getBytes());
		Files.write(new File(dir, "taro.commands").toPath(), "menu=AdminMenuCommand\nlog=LogCommand\n".getBytes());

		CommandHandler taro = handler(context, "taro");
		assertEquals("AdminMenuCommand", taro.getProperty("menu"));
		assertEquals("LogCommand", taro.getProperty("log"));

		CommandHandler hanako = handler(context, "hanako");
		// This user has no file of its own, so the default table applies, and it has no log entry.
		assertEquals("MenuCommand", hanako.getProperty("menu"));
		assertNull(hanako.getProperty("log"));
	}
}
