package com.lorbezo.app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.app.StandInTestBase;
import com.lorbezo.platform.Serializer;
import com.lorbezo.platform.transfer.FileCrypto;
import com.lorbezo.platform.transfer.models.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class UploadCommandTest extends StandInTestBase {

    private Path file(String name, String text) throws Exception {
        return Files.writeString(mTemp.getRoot().toPath().resolve(name), text);
    }

    private static JsonNode result(String output) throws Exception {
        return Serializer.INSTANCE.readTree(Arrays.stream(output.split("\n")).filter(l -> l.startsWith("{")).findFirst().get());
    }

    // The stored bytes of an uploaded file, read from storage and decrypted with its key.
    private static String stored(JsonNode file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(file.at("/storage/storageUrl").asText() + "/" + file.get("path").asText()).openConnection();
        c.setRequestProperty("Authorization", "Bearer standin-storage-token");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] encrypted = in.readAllBytes();
            FileCrypto.decrypt(new ByteArrayInputStream(encrypted), plain, new EncryptionKey(file.get("encryptionKey").asText()));
            assertNotEquals(plain.toString(), new String(encrypted));
        }
        return plain.toString();
    }

    @Test
    public void uploadStoresEncryptedFilesAndPrintsTheirMetadata() throws Exception {
        String out = run(mTemp.getRoot().toPath(), "upload", "-f", file("a.txt", "alpha").toString(), file("b.dat", "beta").toString(), "-e");
        assertFalse(out.contains("single-threaded"));
        JsonNode result = result(out), files = result.get("files");
        assertTrue(result.get("success").asBoolean());
        assertEquals(2, files.size());
        String[][] expected = {{"a.txt", "alpha", "user-1/a-.+\\.txt"}, {"b.dat", "beta", "user-1/b-.+\\.dat"}};
        for (int i = 0; i < 2; i++) {
            JsonNode f = files.get(i);
            assertEquals(expected[i][0], f.get("fileName").asText());
            assertTrue(f.get("path").asText().matches(expected[i][2]));
            assertEquals("INPUT_FILE", f.get("typeId").asText());
            assertEquals(expected[i][1], stored(f));
            assertTrue(sServer.getCollection("files").stream().anyMatch(s -> s.get("id").equals(f.get("id"))));
        }
    }

    @Test
    public void uploadNamesFilesByTargetsAndChecksTheirCount() throws Exception {
        Path a = file("a.txt", "alpha");
        JsonNode result = result(run(a.getParent(), "upload", "-f", a.toString(), "-T", "renamed.txt"));
        assertTrue(result.get("success").asBoolean());
        assertFalse(result.has("files"));
        assertEquals("renamed.txt", sServer.getCollection("files").get(0).get("fileName").asText());
        try {
            run(a.getParent(), "upload", "-f", a.toString(), file("b.dat", "beta").toString(), "-T", "one");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("size of input files and target filenames not match", e.getMessage());
        }
    }

    @Test
    public void singleThreadedTransfersFlagIsAnnouncedAndTransfersWork() throws Exception {
        sServer.setFlag("single-threaded-transfers", true);
        try {
            String out = run(mTemp.getRoot().toPath(), "upload", "-f", file("a.txt", "alpha").toString(), "-e");
            assertTrue(out.contains("single-threaded-transfers flag is enabled"));
            assertEquals("alpha", stored(result(out).at("/files/0")));
        } finally {
            sServer.setFlag("single-threaded-transfers", false);
        }
    }
}
