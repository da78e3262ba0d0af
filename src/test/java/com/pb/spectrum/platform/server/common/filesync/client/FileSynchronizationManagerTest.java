/*
 * Calls FileSynchronizationManager.executeUpdate without a node, on a temporary folder, for files
 * and folders alike. deleteLocal splits a path into parent folder and name, which getFilePath
 * joins back.
 */
package com.pb.spectrum.platform.server.common.filesync.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.filesync.entities.FileUpdateMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSynchronizationManagerTest {

	@TempDir
	Path folder;

	@Test
	void deleteLocalDeletesAFileAndAFolderWithItsContents() throws IOException {
		Path file = Files.writeString(folder.resolve("a.txt"), "a");
		Path sub = Files.createDirectories(folder.resolve("sub/deeper"));
		Files.writeString(sub.resolve("b.txt"), "b");
		FileSynchronizationManager manager = new FileSynchronizationManager();

		assertTrue(manager.executeUpdate(deleteLocal(file)));
		// A folder goes with everything below it, here sub/deeper and b.txt.
		assertTrue(manager.executeUpdate(deleteLocal(folder.resolve("sub"))));
		assertFalse(Files.exists(file));
		assertFalse(Files.exists(folder.resolve("sub")));
		// With the file already gone, executeUpdate returns false.
		assertFalse(manager.executeUpdate(deleteLocal(file)), "nothing left to delete");
	}

	private static FileUpdateMessage deleteLocal(Path path) {
		FileUpdateMessage message = new FileUpdateMessage();
		message.setFileAction(FileUpdateMessage.Action.DELETE_LOCAL);
		message.setFolderPath(path.getParent().toString());
		message.setFileName(path.getFileName().toString());
		return message;
	}
}
