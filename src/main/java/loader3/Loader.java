/*
 * Brings a local copy of downloaded components up to date and returns a class loader over it. run
 * wipes the root directory when asked, takes a lock, and compares the remote manifest CRC with the
 * one saved beside the components. Only on a mismatch does it fetch the manifest, download the
 * whole zip into memory, split its first entry into files by the manifest's sizes, write them
 * under classPath and then save the new CRC. stop releases the lock if run did not, and clearAll
 * can also be called on its own after a failure.
 */
package loader3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/* 
 * The Loader compares the manifest CRC passed in by the applet with the one
 * stored locally. If it has changed, the remote manifest and the zipped
 * components are downloaded and written under classPath, then a new
 * class loader is started.
 * 
 * clearAll deletes everything rooted at:
 *   rootPath = System.getProperty("user.home") + "/advfn"
 */

class Loader {	
	/**
	 * Later parameters are joined with & because this query already holds a ?.
	 */
	private static final String MANIFEST_PATH = "p.php?pid=javaclient3";
	/**
	 * The CRC file lives inside classPath, so clearAll deletes it too and the next run downloads
	 * everything again.
	 */
	private static final String MANIFEST_CRC_FILENAME = "manifest-crc.txt";

	private String manifestURL;
	private String rootPath;
	private String classPath;
	private LoaderStub loaderApplet;
	private boolean clearAll;
	private Lock lock;
	private long remoteCRC;
	/**
	 * Filled by countFiles during clearAll; it holds only files, never directories.
	 */
	private Vector<File> fileList;

	/**
	 * storagePath is placed under rootPath and rejected if normalizing leaves it outside: "../x"
	 * resolves beside rootPath and throws, while "a/../b" becomes rootPath/b and is kept.
	 * Path.startsWith compares whole name elements, so a sibling directory whose name merely
	 * begins with the root's name does not pass.
	 */
	Loader(LoaderStub loaderApplet, String advfnURL, boolean clearAll, long remoteCRC, String storagePath) {
		this.clearAll = clearAll;
		this.loaderApplet = loaderApplet;
		this.remoteCRC = remoteCRC;
		
		String userHome = System.getProperty("user.home");
		if (userHome == null) {
			throw new RuntimeException("Could not get user.home");
		}

		manifestURL = advfnURL + MANIFEST_PATH;
		rootPath = userHome + File.separator + "advfn";
		classPath = rootPath + File.separator + storagePath;
		if (!new File(classPath).toPath().normalize().startsWith(new File(rootPath).toPath().normalize())) {
			throw new RuntimeException("Storage path outside of " + rootPath + ": " + storagePath);
		}
	}

	/**
	 * An exception between lock and unlock leaves lock set, so the caller must call stop to
	 * release it, as Runner does in its catch.
	 */
	public SunLocalClassLoader run() {	
		if (clearAll) {
			clearAll();
		}
		
		loaderApplet.info("Starting loader");
		lock = new Lock(loaderApplet, rootPath);
		lock.lock();

		// A missing, empty or unparsable CRC file yields 0, so it matches only a remote CRC of 0.
		long localCRC = loadManifestCRC();

		loaderApplet.debug("Manifest CRC: remote: " + remoteCRC + " local: " + localCRC);

		if (remoteCRC == localCRC) {
			loaderApplet.debug("No update needed");
		} else {
			loaderApplet.info("Loading new components");
			Manifest manifest = loadRemoteManifest();
						
			try {
				updateFromZip(manifest);
				// If we get here we should be able to advance the crc
				writeManifestCRC(remoteCRC);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			loaderApplet.debug("Downloading complete");
		}
		
		loaderApplet.info("Unlocking..");
		if(lock != null) {
			lock.unlock();
			lock = null;
		}
		loaderApplet.info("Ready");
		
		return new SunLocalClassLoader(this, getClass().getClassLoader());
	}
	
	public void stop() {
		if(lock != null) {
			lock.unlock();
			lock = null;
		}
	}
	
	String getClassPath() {
		return classPath;
	}
	
	private String getManifestURL() {
		// The cb millisecond timestamp makes each request URL different, so cached responses are
		// not reused.
		return manifestURL + "&cb=" + System.currentTimeMillis();
	}
	
	/**
	 * Downloads the archive into a buffer sized exactly manifest.zipSize, then reads the first zip
	 * entry as one stream holding every manifest file back to back in manifest order, cutting it
	 * by each file's size.
	 */
	private void updateFromZip(Manifest manifest) throws IOException {
		int readSize = 16384;
		byte[] buf = new byte[readSize];
		loaderApplet.info("Downloading archive...");
		loaderApplet.setMax(manifest.zipSize);
		ByteBuffer data = ByteBuffer.allocate(manifest.zipSize);

		/*
		 * Retry the download up to three times on read errors.
		 */
		int totalRead = 0;
		// An IOException in any attempt, including the overflow check below, is logged and the
		// loop tries again with a fresh URL; after the stream ends the loop breaks even if it
		// ended short, which the size check below catches.
		for(int tries=0;tries<3;tries++) {
			URL url = new URL(getManifestURL() + "&all=on");
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			totalRead = 0;
			try (BufferedInputStream w = new BufferedInputStream(con.getInputStream(), readSize)) {
				// Resets the position so a retry overwrites bytes left by a failed attempt.
				data.clear();
				int read = 0;

				loaderApplet.debug("Reading zip from site:");
				debugHeaders(con);
				read = w.read(buf, 0, readSize);
				while (read >= 0) {
					// More bytes than zipSize would overflow the buffer, so they become an
					// IOException and count as a failed attempt.
					if (read > data.remaining()) {
						throw new IOException("Received more bytes than expected");
					}
					data.put(buf, 0, read);
					totalRead += read;
					loaderApplet.status("Read: " + data.position() + "/" + manifest.zipSize);
					loaderApplet.setBar(data.position());
					read = w.read(buf, 0, readSize);
				}
				break;
			} catch (IOException x) {
				loaderApplet.debug("Failed to read from zip stream " + (tries+1) + "/3 " + x.toString());
			}
		}
		
		/* If the download is incomplete, dump what was received to the log.
		 */
		if (data.position() != manifest.zipSize) {
			loaderApplet.debug("Bad zip file returned from site. Read (" + totalRead + "):");
			data.flip();
			byte[] byteArray = new byte[data.remaining()];
			data.get(byteArray, 0, data.remaining());
			// debugHexDump logs at most 80 lines of 40 bytes, so only the first 3200 bytes appear.
			debugHexDump(byteArray);			
			throw new RuntimeException("Failed to read zip file " + data.position() + " != " + manifest.zipSize);			
		}

		data.flip();
		loaderApplet.info("Uncompressing archive.. " + data.remaining());
		ZipInputStream zin = new ZipInputStream(new ByteBufferInputStream(data));
		// Only the first entry is opened; every file is read from its content, so it must hold
		// them in manifest order and sizes.
		zin.getNextEntry();
		Enumeration<LoadFile> files = manifest.files();
		int items = manifest.size();
		int overallWriteTotal = 0;
		int itemsOff = 0;
		LoadFile load;

		loaderApplet.status("Start of zip loop");

		/* Files are inverted until a plain class file header has been seen;
		 * from then on the rest are written as they are.
		 */
		boolean inverse = true;

		while (files.hasMoreElements()) {
			load = files.nextElement();
			byte[] binBuf = new byte[(int) load.size];
			int readTotal = 0;
			loaderApplet.status("Read loop start");
			// read may return fewer bytes than asked, so this loops until the declared size is
			// filled; an early end of the entry throws.
			while (readTotal < load.size) {
				int rem = (int) load.size - readTotal;
				int read = zin.read(binBuf, readTotal, rem);
				if (read < 0) {
					throw new IOException("Can't read from zip " + load.name);
				}
				readTotal += read;
			}

			loaderApplet.status("Writing: " + itemsOff + "/" + items + " (" + load.name + ")");

			// The Java class-file magic number.
			byte expectedClass[] = new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE };

			// Once a file starts with the magic number, inverse stays false for it and every later
			// file; earlier files have each byte complemented, for example 0x35 becomes 0xCA.
			// Files shorter than 4 bytes never change the flag.
			if (binBuf.length >= 4) {
				if (binBuf[0] == expectedClass[0] && binBuf[1] == expectedClass[1]
						&& binBuf[2] == expectedClass[2] && binBuf[3] == expectedClass[3]) {
					inverse = false;
				}
			}
			if (inverse) {
				binBuf = invert(binBuf);
			}
			String targetName = classPath + File.separator + load.name;
			// A manifest name such as ../x that resolves outside classPath aborts the whole update
			// with an IOException before anything is written for it.
			checkInsideClassPath(targetName);
			writeToLocal(targetName, binBuf, binBuf.length);		
				
			overallWriteTotal += load.size;
			itemsOff++;

			loaderApplet.setBar(overallWriteTotal);
		}
		zin.close();
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links; the trailing separator on
	 * base stops a sibling such as classPathX from matching and also rejects classPath itself.
	 */
	private void checkInsideClassPath(String fileName) throws IOException {
		String base = new File(classPath).getCanonicalPath() + File.separator;
		String target = new File(fileName.replace('/', File.separatorChar)).getCanonicalPath();
		if (!target.startsWith(base)) {
			throw new IOException("File name outside of class path: " + fileName);
		}
	}
	
	/**
	 * Bitwise NOT of each byte into a new array; applying it twice gives back the input.
	 */
	public static byte[] invert(byte[] input) {
		byte[] result = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			result[i] = (byte) ~input[i];
		}
		return result;
	}
	
	private void debugHeaders(URLConnection con) {
	      Map<String, List<String>> headers = con.getHeaderFields();
	      Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();

	      for (Map.Entry<String, List<String>> entry : entrySet) {
	         String headerName = entry.getKey();
	         loaderApplet.debug("header: " + headerName + " = " + entry.getValue());
	      }
	}
	
	/**
	 * A CRC of 0 is never written, since 0 is what loadManifestCRC reports for a missing file;
	 * mkdirs ensures classPath exists even when nothing was extracted.
	 */
	private void writeManifestCRC(long crc) throws FileNotFoundException {
		if (crc == 0) {
			return;
		}
		
		loaderApplet.debug("Writing manifest CRC");
		File dirPath = new File(classPath);
		dirPath.mkdirs();

		File crcFile = new File(classPath + File.separator + MANIFEST_CRC_FILENAME);
		PrintWriter w = new PrintWriter(new BufferedOutputStream(new FileOutputStream(crcFile)));
		// Decimal text with no line break, which readLine in loadManifestCRC reads back whole.
		w.print(crc);
		w.close();
	}
	
	/**
	 * Deletes every regular file under rootPath, not only classPath, in two passes: countFiles
	 * gathers them against a provisional bar maximum of 1000, then the maximum becomes the real
	 * count and each file is deleted. Directories stay; failed deletes are only counted and
	 * logged.
	 */
	void clearAll() {
		loaderApplet.info("Preparing workspace");
		fileList = new Vector<File>();
		loaderApplet.debug("Counting files");
		loaderApplet.setMax(1000);
		countFiles(rootPath);
		loaderApplet.setMax(fileList.size());
		int total = fileList.size();
		int done = 0;
		int fail = 0;
		loaderApplet.debug("Deleting files: " + total);
		for (Iterator<File> i = fileList.iterator(); i.hasNext();) {
			File file = i.next();
			loaderApplet.setBar(done);
			loaderApplet.status("Delete " + file.getAbsolutePath() + " done: " + done + "/" + total + " failed: " + fail + "/" + total);
			boolean deleted = file.delete();
			if (!deleted) {
				fail++;
			} else {
				done++;
			}
		}

		if (fail > 0) {
			loaderApplet.debug("Failed to delete " + fail + " files");
		}
		loaderApplet.debug("Deleting complete");
	}

	/**
	 * Depth-first walk; list returns null for a path that is not a readable directory, which also
	 * covers a missing rootPath.
	 */
	private void countFiles(String path) {
		File dir = new File(path);

		String[] fileNames = dir.list();
		if (fileNames == null) {
			return;
		}
		for (int i = 0; i < fileNames.length; i++) {
			String filePath = path + File.separator + fileNames[i];
			File node = new File(filePath);
			loaderApplet.status("Count " + filePath);
			if (node.isDirectory()) {
				countFiles(node.getAbsolutePath());
			} else {
				fileList.add(node);
			}
			loaderApplet.setBar(fileList.size());
		}
	}

	/**
	 * Reads only the first line; an empty file gives null, turned into "" so parseLong fails and
	 * the result falls back to 0 after a hex dump of the text.
	 */
	private long loadManifestCRC() {
		loaderApplet.debug("Loading manifest CRC");
		String fileName = classPath + File.separator + MANIFEST_CRC_FILENAME;
		File crcFile = new File(fileName);

		if (!crcFile.exists()) {
			loaderApplet.debug("Manifest CRC does not exists");
			return 0L;
		}

		try {
			BufferedReader reader = 
				new BufferedReader(new FileReader(crcFile));
			String crc = reader.readLine();
			reader.close();
			if (crc == null) {
				crc = "";
			}
			try {
				return Long.parseLong(crc);
			} catch (NumberFormatException x) {
				loaderApplet.debug("Bad manifest CRC:");
				debugHexDump(crc.getBytes());
				return 0L;
			}
		} catch (IOException x) {
			loaderApplet.debug("Can't load manifest CRC " + x.toString() + " " + x.getMessage());
			return 0L;
		}
	}

	/**
	 * Up to three attempts with a 5 second connect timeout; lines are joined with newlines, which
	 * the Manifest tokenizer treats like any whitespace.
	 */
	private Manifest loadRemoteManifest() {
		for(int retries=0;retries<3;retries++) {
			String manifestURL = getManifestURL();
			loaderApplet.debug("Loading remote manifest: " + manifestURL);
			try {
				URL url = new URL(manifestURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout(5 * 1000);
				con.setUseCaches(false);
				debugHeaders(con);
	
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuffer stringBuffer = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuffer.append(line).append("\n");
				}
				reader.close();
				return new Manifest(stringBuffer.toString());
			} catch (IOException x) {
				loaderApplet.debug("Load remote manifest: " + (retries +1) + "/3 failed - " + x.toString() + " " + x.getMessage());
			}
		}
		
		throw new RuntimeException("Failed to load remote manifest");
	}

	/**
	 * One manifest entry: a path relative to classPath and its uncompressed byte count.
	 */
	private class LoadFile {
		String name;
		long size;

		LoadFile(String name, long size) {
			this.name = name;
			this.size = size;
		}
	}

	/**
	 * Whitespace-separated tokens: the first is skipped, the second is the file count, the third
	 * the zip size, then three tokens per file of which the first two give name and size. For
	 * example "x 2 900 a 10 y b 20 z" gives a of 10 bytes and b of 20 bytes with zipSize 900.
	 */
	private class Manifest {
		private int zipSize = 0;
		private int totalSize = 0;
		private Vector<LoadFile> loadFiles = new Vector<LoadFile>();
		/**
		 * A repeated name keeps only the later entry here, while loadFiles keeps both.
		 */
		private Hashtable<String, LoadFile> filesByName = new Hashtable<String, LoadFile>();

		Manifest(String data) {
			StringTokenizer tokenizer = new StringTokenizer(data);
			int max = tokenizer.countTokens();
			// Empty text leaves zipSize 0 and no files rather than failing.
			if (max == 0) {
				return;
			}
			
			String[] fields = new String[max];
			for (int i = 0; i < max; i++) {
				fields[i] = tokenizer.nextToken();
			}

			try {
				int items = Integer.parseInt(fields[1]);
				zipSize = Integer.parseInt(fields[2]);

				for (int i = 0; i < items; i++) {
					LoadFile load = new LoadFile(fields[(i * 3) + 3], Integer.parseInt(fields[(i * 3) + 4]));
					filesByName.put(load.name, load);
					loadFiles.add(load);
					totalSize += load.size;
				}
				loaderApplet.debug("Remote manifest: items: " + items + " zippedSize: " + zipSize + " size: " + totalSize);
			} catch (NumberFormatException x) {
				loaderApplet.debug("-----------------------------------");
				loaderApplet.debug("Parse problem on Remote manifest:");
				debugHexDump(data.getBytes());
				loaderApplet.debug("-----------------------------------");
				throw new RuntimeException(x);
			}
		}

		public int size() {
			return loadFiles.size();
		}

		public Enumeration<LoadFile> files() {
			return loadFiles.elements();
		}
	}

	/**
	 * Turns / into the platform separator and creates parent directories before overwriting the
	 * file; the stream is closed even if the write fails.
	 */
	private void writeToLocal(String fileName, byte[] input, long len) throws IOException {
		fileName = fileName.replace('/', File.separatorChar);
		File targetFile;

		int index = fileName.lastIndexOf(File.separator);
		if (index == -1) {
			targetFile = new File(fileName);
		} else {
			File dirPath = new File(fileName.substring(0, index + 1));
			dirPath.mkdirs();
			targetFile = new File(fileName);
		}
		
		BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(targetFile));
		try {
			fileOut.write(input, 0, (int) len);
		} finally {
			fileOut.close();
		}
	}

	/**
	 * Logs 40 bytes per line, bytes 32 to 126 as characters and the rest as dots, then two-digit
	 * hex; stops after 80 full lines, and a shorter last line is flushed after the loop.
	 */
	private void debugHexDump(byte[] buf) {
		int newlines = 0;
		int count = 0;
		String chars = "";
		String line = "";

		for (int i = 0; i < buf.length; i++) {
			byte b = buf[i];
			if (b > 31 && b < 127) {
				chars += (char) b;
			} else {
				chars += ".";
			}
			int bint = b & 0xFF;
			if (bint < 0x10) {
				line += "0" + Integer.toHexString(bint) + " ";
			} else {
				line += Integer.toHexString(bint) + " ";
			}

			count++;
			if (count == 40) {
				loaderApplet.debug(chars + " | " + line);
				count = 0;
				chars = "";
				line = "";
				newlines++;
				if (newlines == 80) {
					break;
				}
			}
		}
		if (count > 0) {
			loaderApplet.debug(chars + " | " + line);
		}
	}
}
