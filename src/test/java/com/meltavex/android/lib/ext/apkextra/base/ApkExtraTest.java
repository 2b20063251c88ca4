/*
 * Checks reading of the extra block at the end of an APK's zip comment. The apk helper writes a
 * real zip holding META-INF/CERT.RSA, then patches the end record's comment length and appends the
 * comment bytes. Both ZipCommentExtraReader and EndExtraReader must hand the block's data and the
 * certificate CRC, as hex text, to a recording IExtraData. With an empty comment they must hand
 * over nothing. A separate test round-trips a DSA public key through DSAPublicKeyWrapper's encoded
 * string.
 */
package com.meltavex.android.lib.ext.apkextra.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.meltavex.android.lib.ext.apkextra.base.pk.DSAPublicKeyWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * apk-extra (J16): the block [data][size][magic] that ends an APK's zip comment.
 */
public class ApkExtraTest {

	/**
	 * Content of META-INF/CERT.RSA. Its CRC32 is the value getApkCertCRC must return.
	 */
	private static final byte[] CERT = "certificate".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps what a reader hands it. */
	static class RecordedExtraData implements IExtraData<byte[]> {
		/**
		 * Stays null if a reader never calls setData or decode, which the empty-comment test
		 * relies on.
		 */
		byte[] data;
		/**
		 * Receives the certificate CRC as hex text through setExSigBaseData.
		 */
		byte[] sigBase;

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] obj) {
			data = obj;
		}

		public byte[] encode() {
			return data;
		}

		public void decode(byte[] encodeBytes) {
			data = encodeBytes;
		}

		public int getMagic() {
			// Returns JsonExtraData's magic, the same value the test block ends with.
			return JsonExtraData.MAGIC;
		}

		public void setExSigBaseData(byte[] base) {
			sigBase = base;
		}
	}

	@Test
	public void readersHandTheBlockAndTheCertificateCrcToTheExtraData() throws Exception {
		byte[] data = "{\"fromId\":7}".getBytes();
		// Six bytes follow the data: a 2-byte size and a 4-byte magic. Here the 12-byte JSON gives
		// an 18-byte block.
		ByteBuffer block = ByteBuffer.allocate(data.length + 6);
		// ByteBuffer defaults to big-endian, so the size and magic are written big-endian.
		block.put(data).putShort((short) data.length).putInt(JsonExtraData.MAGIC);
		File apk = apk(block.array());
		CRC32 crc = new CRC32();
		crc.update(CERT);
		assertEquals(crc.getValue(), ApkExtraUtils.getApkCertCRC(apk.getPath()));

		for (IExtraReader reader : new IExtraReader[] { new ZipCommentExtraReader(), new EndExtraReader() }) {
			RecordedExtraData extra = new RecordedExtraData();
			reader.readExtraData(apk, extra);
			assertArrayEquals(data, extra.data);
			// Long.toHexString gives lowercase hex without leading zeros.
			assertEquals(Long.toHexString(crc.getValue()), new String(extra.sigBase));
		}
		// each read of the certificate closes the APK again
		assertFalse(isOpen(apk));
	}

	@Test
	public void aZipWithoutTheBlockGivesNothing() throws Exception {
		// An empty comment carries no size or magic, so neither reader should set anything.
		File apk = apk(new byte[0]);
		for (IExtraReader reader : new IExtraReader[] { new ZipCommentExtraReader(), new EndExtraReader() }) {
			RecordedExtraData extra = new RecordedExtraData();
			reader.readExtraData(apk, extra);
			assertNull(extra.data);
			assertNull(extra.sigBase);
		}
	}

	@Test
	public void dsaPublicKeyRoundTripsThroughItsEncodedString() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		DSAPublicKey key = (DSAPublicKey) generator.generateKeyPair().getPublic();
		// Encodes the key to a string, then builds a second wrapper from that string alone.
		DSAPublicKeyWrapper restored = new DSAPublicKeyWrapper(new DSAPublicKeyWrapper(key).toEncodedStr());
		assertEquals(key.getY(), restored.getY());
		assertEquals(key.getParams().getG(), restored.getParams().getG());
		assertEquals(key.getParams().getP(), restored.getParams().getP());
		assertEquals(key.getParams().getQ(), restored.getParams().getQ());
		assertEquals(key.getAlgorithm(), restored.getAlgorithm());
		assertEquals(key.getFormat(), restored.getFormat());
	}

	/** Whether this process holds the file open: Linux lists the open files in /proc/self/fd. */
	private static boolean isOpen(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// toRealPath resolves any links in the temporary folder's path so it compares
				// equal to the link target.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
					return true;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return false;
	}

	/** A zip holding META-INF/CERT.RSA whose comment is the given bytes. */
	private File apk(byte[] comment) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
		zip.write(CERT);
		zip.closeEntry();
		zip.close();
		// The zip is written without a comment, so its last two bytes are the zero comment length.
		byte[] zipped = bytes.toByteArray();
		// the end record's last field is the comment's length, little-endian
		zipped[zipped.length - 2] = (byte) comment.length;
		zipped[zipped.length - 1] = (byte) (comment.length >> 8);
		File apk = folder.newFile("demo.apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(zipped);
		// The comment bytes go after the end record, so the file ends with the block.
		out.write(comment);
		out.close();
		return apk;
	}
}
