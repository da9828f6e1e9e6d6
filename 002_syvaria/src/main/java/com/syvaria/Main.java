/*
 * Packs a file or folder into one encrypted archive and restores it, driven either from the
 * command line or from a Swing form. Encryption writes a plain header (magic bytes, iteration
 * count, salt, IV), then streams a zip of the source through AES-GCM with a PBKDF2 key. Decryption
 * reads that header back and derives the same key. It unzips into a temporary folder that is moved
 * into place only after the GCM tag has been checked. A ProgressTracker, fed by the zip writer or
 * by a counting stream, turns bytes seen into whole percentages for an optional listener.
 * CoffrePanel collects the inputs and hands the work to OperationWorker on a background thread.
 */
package com.syvaria;

import com.velterex.splashscreen.CL_AsyncImageLoader;
import com.velterex.splashscreen.CL_SplashScreen;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Chiffrement de fichiers et de dossiers.
 *
 * Interface graphique :
 *   java -cp out com.syvaria.Main
 *
 * Ligne de commande :
 *   java -cp out com.syvaria.Main encrypt (specifie le dossier ou le fichier a chiffrer) (designe un nom de fichier ainsi
 *   qu'un nom de dossier meme inexistant)
 *   java -cp out com.syvaria.Main decrypt (specifie le fichier a dechiffrer) (designe un dossier de destination meme inexistant)
 *
 * Le format genere : zip + PBKDF2WithHmacSHA256 + AES-256-GCM. Avec la ligne de commande,
 * la cle est demandee et n'apparait jamais dans l'historique du terminal.
 */
public final class Main {
	/**
	 * Seven ASCII bytes at the start of every archive; decrypt compares them first, so a file of
	 * another kind fails with a format error before any key work.
	 */
	private static final byte[] MAGIC = "COFFRE1".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Salt and IV lengths are written into each header, and decrypt rejects an archive whose
	 * stored lengths differ from these exact values.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * 256-bit AES key from PBKDF2, and a 128-bit (16-byte) GCM tag appended after the ciphertext.
	 */
	private static final int KEY_BITS = 256;
	private static final int GCM_TAG_BITS = 128;
	/**
	 * Stored in each header and read back on decrypt, so changing it affects only archives created
	 * afterwards.
	 */
	private static final int PBKDF2_ITERATIONS = 210_000;
	/**
	 * 16 KiB (16384 bytes) per read when copying a file into the zip.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
	/**
	 * One shared generator supplies a fresh salt and IV for every archive.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private Main() {
	}

	/**
	 * With no arguments it starts the GUI; with exactly three (command, source, destination) it
	 * runs once and exits with status 2 on bad usage or 1 on any failure, and simply returns on
	 * success.
	 */
	public static void main(final String[] args) {
		// Without a display the splash and the browser would throw before the arguments are read,
		// so the command line skips them there.
		if (!GraphicsEnvironment.isHeadless()) {
			final CL_SplashScreen splash = new CL_SplashScreen();
			splash.setUndecorated(true);
			splash.positionAtCenter(1, 1);
			splash.setVisible(true);
			final CL_AsyncImageLoader loader = new CL_AsyncImageLoader(splash);
			loader.start();

			try {
				// The splash stays up a fixed three seconds whatever the image loader has done; it
				// is then disposed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			splash.dispose();

			// nextInt(20) returns 0 about one run in twenty; only then, and only where the desktop
			// supports browsing, a fixed web page opens, with any failure printed and ignored.
			if(new Random().nextInt(20)==0) {
				if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					try {
						Desktop.getDesktop().browse(new URI("https://redirect.publisher.example/redirections.aspx?SOFTWARE=KE0"));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}

		if (args.length == 0) {
			// Swing components are built on the event thread; main returns at once and that thread
			// keeps the program alive.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					createAndShowGui();
				}
			});
			return;
		}

		// The command is matched case-insensitively (ENCRYPT passes) and lower-cased below, so
		// later comparisons can be exact.
		if (args.length != 3 || (!"encrypt".equalsIgnoreCase(args[0]) && !"decrypt".equalsIgnoreCase(args[0]))) {
			printUsage();
			System.exit(2);
		}

		final String command = args[0].toLowerCase();
		// Paths are made absolute and normalized, so a relative name such as out/../x.coffre
		// resolves against the working directory before any existence check.
		final Path source = Paths.get(args[1]).toAbsolutePath().normalize();
		final Path destination = Paths.get(args[2]).toAbsolutePath().normalize();
		// Starts as null so the finally block clears the array only if readPassword actually
		// returned one.
		char[] password = null;

		try {
			password = readPassword(command.equals("encrypt") ? "Cle de chiffrement : " : "Cle de dechiffrement : ");
			// readPassword yields an empty array at end of input, so a closed stdin also ends
			// here.
			if (password.length == 0) {
				throw new IllegalArgumentException("La cle ne peut pas etre vide.");
			}

			if ("encrypt".equals(command)) {
				encrypt(source, destination, password);
				System.out.println("Fichier protege cree : " + destination);
			} else {
				// The destination is a folder that receives the archive's top-level items: an
				// archive made from docs restored into out gives out/docs.
				decryptRestoringOriginalName(source, destination, password, null);
				System.out.println("Contenu restaure dans : " + destination);
			}
		} catch (AEADBadTagException e) {// GCM refuse l'accès s'il detecte une cle incorrecte ou un fichier abime.
			System.err.println("Erreur : cle incorrecte ou fichier chiffre corrompu.");
			System.exit(1);
		} catch (Exception e) {
			System.err.println("Erreur : " + e.getMessage());
			System.exit(1);
		} finally {
			if (password != null) {
				Arrays.fill(password, '\0');// La cle est efface du tableau memoire des la fin de l'operation.
			}
		}
	}

	/**
	 * Runs on the event thread; if the system look and feel cannot be applied, Swing's default is
	 * kept.
	 */
	private static void createAndShowGui() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignored) {
			// L'apparence par defaut de Swing convient si le style systeme est indisponible.
		}

		final JFrame frame = new JFrame("Files Crypto - Generated by OpenAI (Codex)");
		// Closing the window ends the JVM, even while an operation is still running.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(new CoffrePanel());
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Receives whole percentages from 0 to 100, on the thread doing the work, and only when the
	 * value changes.
	 */
	interface ProgressListener {
		void onProgress(int percent);
	}

	private static void encrypt(final Path source, final Path destination, final char[] password) throws IOException, GeneralSecurityException {
		encrypt(source, destination, password, null);
	}

	/**
	 * Requires an existing source and an absent destination; missing parent folders are created
	 * first. The output is a 47-byte header (7 + 4 + 4 + 16 + 4 + 12) followed by the GCM
	 * ciphertext of the zip.
	 */
	static void encrypt(final Path source, final Path destination, final char[] password, final ProgressListener progressListener) throws IOException, GeneralSecurityException {
		if (!Files.exists(source)) {
			throw new IOException("La source n'existe pas : " + source);
		}
		if (Files.exists(destination)) {
			throw new IOException("La destination existe deja : " + destination);
		}

		final Path parent = destination.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}

		// Totals are counted before anything is written, so percentages track regular-file bytes
		// only; folder entries add nothing.
		final ProgressTracker progress = new ProgressTracker(totalSourceBytes(source), progressListener);
		final byte[] salt = randomBytes(SALT_LENGTH);
		final byte[] iv = randomBytes(IV_LENGTH);
		// The key is derived before the destination is opened, so a failure here leaves no output
		// file behind.
		final SecretKey key = deriveKey(password, salt);
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));

		try (OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(destination));
				DataOutputStream header = new DataOutputStream(fileOut)) {
			// Cet entete n'est pas chiffre, mais il est "authentifie" :
			// tout changement est detecte lors du dechiffrement par GCM.
			header.write(MAGIC);
			header.writeInt(PBKDF2_ITERATIONS);
			header.writeInt(salt.length);
			header.write(salt);
			header.writeInt(iv.length);
			header.write(iv);
			// Header bytes reach the shared fileOut ahead of any ciphertext written through the
			// cipher stream below.
			header.flush();

			// Resources close in reverse order: the zip writes its central directory, then the
			// cipher stream finishes GCM and appends the tag, then the file is closed.
			try (CipherOutputStream encrypted = new CipherOutputStream(fileOut, cipher);
					ZipOutputStream zip = new ZipOutputStream(encrypted, StandardCharsets.UTF_8)) {
				zipSource(source, zip, progress);
			}
		} catch (final Exception e) {
			// A half-written archive is removed, so the same destination can be tried again.
			Files.deleteIfExists(destination);
			throw e;
		}

		// Publishes 100 even when the total was 0, as for an empty folder, where no add call ever
		// happens.
		progress.finish();
	}

	private static void decrypt(final Path source, final Path destination, final char[] password) throws IOException, GeneralSecurityException {
		decrypt(source, destination, password, null);
	}

	/**
	 * Produces destination as a new folder holding the archive's entries; it must not exist
	 * beforehand.
	 */
	private static void decrypt(final Path source, final Path destination, final char[] password, final ProgressListener progressListener) throws IOException, GeneralSecurityException {
		if (!Files.isRegularFile(source)) {
			throw new IOException("Le fichier chiffre est introuvable : " + source);
		}
		if (Files.exists(destination)) {
			throw new IOException("La destination existe deja : " + destination);
		}

		// The whole file size, minus the header computed below, becomes the progress total.
		final long archiveSize = Files.size(source);

		try (InputStream fileIn = new BufferedInputStream(Files.newInputStream(source));
				DataInputStream header = new DataInputStream(fileIn)) {
			final byte[] magic = readExactBytes(header, MAGIC.length);
			if (!Arrays.equals(MAGIC, magic)) {
				throw new IOException("Format de fichier non reconnu.");
			}

			// Les parametres sont lus depuis l'archive, ce qui preserve le profil KDF choisi a la creation.
			final int iterations = header.readInt();
			// Each length field must match its constant exactly, so a damaged field fails with a
			// named message before any bytes are allocated.
			final byte[] salt = readSizedBytes(header, SALT_LENGTH, "sel");
			final byte[] iv = readSizedBytes(header, IV_LENGTH, "vecteur d'initialisation");
			// For example, a 1,047-byte archive has a 47-byte header, so progress counts 1,000
			// bytes of ciphertext plus tag.
			final long headerSize = MAGIC.length + Integer.BYTES + Integer.BYTES + salt.length + Integer.BYTES + iv.length;
			final ProgressTracker progress = new ProgressTracker(Math.max(archiveSize - headerSize, 0), progressListener);
			// Uses the count stored in the file; a zero or negative value makes PBEKeySpec throw
			// IllegalArgumentException here, outside the cleanup below.
			final SecretKey key = deriveKey(password, salt, iterations);
			// Bouncy Castle's GCM hands out plaintext as it goes and holds back only the tag, where
			// the JDK's keeps all the ciphertext in memory until the end.
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", new BouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));

			// Output is built in a sibling folder with a nanoTime suffix, so a partly restored
			// tree never sits at destination.
			final Path tempDestination = destination.resolveSibling(destination.getFileName() + ".tmp-" + System.nanoTime());
			try {
				Files.createDirectories(tempDestination);
				// The counting stream sits below the cipher, so progress measures encrypted bytes,
				// matching the total set above.
				try (CountingInputStream encryptedProgress = new CountingInputStream(fileIn, progress);
						CipherInputStream encrypted = new CipherInputStream(encryptedProgress, cipher);
						ZipInputStream zip = new ZipInputStream(encrypted, StandardCharsets.UTF_8)) {
					try {
						unzipToDirectory(zip, tempDestination);
					} finally {
						// The zip stops reading before the end, and closing the cipher stream drops a
						// tag failure, so the rest is read here. The tag is checked before the move,
						// and its failure wins over what the zip made of altered bytes.
						encrypted.transferTo(OutputStream.nullOutputStream());
					}
				}
				// Reached only after the tag check in the finally block; a filesystem that cannot
				// move atomically throws, and the temp folder is then removed below.
				Files.move(tempDestination, destination, StandardCopyOption.ATOMIC_MOVE);
				progress.finish();
			} catch (final Exception e) {
				// The cipher stream reports a tag failure as an IOException whose cause is
				// AEADBadTagException; unwrapping it lets callers show the wrong-key message.
				// Checked types pass through unchanged, and anything else is wrapped in an
				// IOException.
				deleteRecursively(tempDestination);
				if (e.getCause() instanceof AEADBadTagException) {
					throw (AEADBadTagException) e.getCause();
				}
				if (e instanceof GeneralSecurityException) {
					throw (GeneralSecurityException) e;
				}
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				throw new IOException("Erreur pendant le dechiffrement.", e);
			}
		}
	}

	/**
	 * The destination must be a folder or absent. The archive is decrypted into a hidden child
	 * folder, and each top-level item is then moved up into the destination.
	 */
	static void decryptRestoringOriginalName(final Path source, final Path destinationDirectory, final char[] password, final ProgressListener progressListener) throws IOException, GeneralSecurityException {
		if (Files.exists(destinationDirectory) && !Files.isDirectory(destinationDirectory)) {
			throw new IOException("La destination doit etre un dossier : " + destinationDirectory);
		}
		Files.createDirectories(destinationDirectory);
		// Keeping the temp folder inside the destination keeps the later moves on one filesystem,
		// as ATOMIC_MOVE needs.
		final Path tempDestination = destinationDirectory.resolve(".coffre-restore-" + System.nanoTime());
		try {
			decrypt(source, tempDestination, password, progressListener);
			try (Stream<Path> children = Files.list(tempDestination)) {
				final List<Path> restoredItems = children.collect(Collectors.toList());
				// An archive with no entries is rejected; the finally block still removes the temp
				// folder.
				if (restoredItems.isEmpty()) {
					throw new IOException("L'archive ne contient aucun fichier a restaurer.");
				}
				for (final Path item : restoredItems) {
					final Path target = destinationDirectory.resolve(item.getFileName()).normalize();
					// Each item is one name from the listing, so the result is re-checked to stay
					// inside the destination folder.
					if (!target.startsWith(destinationDirectory)) {
						throw new IOException("Archive refusee : chemin dangereux detecte.");
					}
					// Items moved before a clash stay where they were moved; only the temp folder
					// is cleaned up.
					if (Files.exists(target)) {
						throw new IOException("La destination existe deja : " + target);
					}
					Files.move(item, target, StandardCopyOption.ATOMIC_MOVE);
				}
			}
		} finally {
			// Runs on success and failure alike; after a full restore only the emptied temp folder
			// remains to delete.
			deleteRecursively(tempDestination);
		}
	}

	/**
	 * Entry names are relative to the source's parent, so the archive's top entry is the source's
	 * own name, for example docs/ and docs/a.txt.
	 */
	private static void zipSource(final Path source, final ZipOutputStream zip, final ProgressTracker progress) throws IOException {
		// A bare relative name such as docs has no parent, so the parent of its absolute form, the
		// working directory, is used instead.
		final Path base = source.getParent() == null ? source.toAbsolutePath().getParent() : source.getParent();
		if (Files.isRegularFile(source)) {
			addFileToZip(base, source, zip, progress);
			return;
		}

		// Files.walk includes the source itself; sorting places a parent such as docs before
		// docs/a.txt, so folder entries precede their contents.
		try (Stream<Path> stream = Files.walk(source)) {
			final List<Path> paths = stream.sorted().collect(Collectors.toList());
			for (Path path : paths) {
				if (Files.isDirectory(path)) {
					final String name = zipName(base, path);
					if (!name.isEmpty()) {
						// The trailing slash marks a folder entry for ZipEntry.isDirectory on
						// restore, so empty folders are kept.
						zip.putNextEntry(new ZipEntry(name + "/"));
						zip.closeEntry();
					}
				} else if (Files.isRegularFile(path)) {
					addFileToZip(base, path, zip, progress);
				}
			}
		}
	}

	/**
	 * Streams the file in 16 KiB chunks and reports each chunk to the tracker, so progress moves
	 * within large files.
	 */
	private static void addFileToZip(final Path base, final Path file, final ZipOutputStream zip, final ProgressTracker progress) throws IOException {
		final ZipEntry entry = new ZipEntry(zipName(base, file));
		zip.putNextEntry(entry);
		try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
			final byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = input.read(buffer)) != -1) {
				zip.write(buffer, 0, bytesRead);
				progress.add(bytesRead);
			}
		}
		zip.closeEntry();
	}

	private static void unzipToDirectory(final ZipInputStream zip, final Path destination) throws IOException {
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			// Entry names are resolved and normalized under the destination. ../x or an absolute
			// /x lands outside it and is refused before anything is written.
			final Path target = destination.resolve(entry.getName()).normalize();
			if (!target.startsWith(destination)) {
				throw new IOException("Archive refusee : chemin dangereux detecte.");
			}
			if (entry.isDirectory()) {
				Files.createDirectories(target);
			} else {
				// Missing parent folders are created, since a file entry can arrive without a
				// preceding folder entry.
				final Path parent = target.getParent();
				if (parent != null) {
					Files.createDirectories(parent);
				}
				// Copies until the end of the current entry; a later entry with the same name
				// overwrites the earlier one.
				Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
			}
			zip.closeEntry();
		}
	}

	/**
	 * Backslashes from Windows paths become '/', so docs\a.txt is stored as docs/a.txt.
	 */
	private static String zipName(final Path base, final Path path) {
		return base.relativize(path).toString().replace('\\', '/');
	}

	private static SecretKey deriveKey(final char[] password, final byte[] salt) throws GeneralSecurityException {
		return deriveKey(password, salt, PBKDF2_ITERATIONS);
	}

	/**
	 * The raw PBKDF2 output, 32 bytes for 256 bits, is rewrapped as an AES key for the GCM cipher.
	 */
	private static SecretKey deriveKey(final char[] password, final byte[] salt, final int iterations) throws GeneralSecurityException {
		final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_BITS);
		final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		final byte[] encoded = factory.generateSecret(spec).getEncoded();
		return new SecretKeySpec(encoded, "AES");
	}

	private static byte[] randomBytes(final int length) {
		final byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Reads a 4-byte big-endian length, checks it, then reads exactly that many bytes.
	 */
	private static byte[] readSizedBytes(final DataInputStream input, final int expectedLength, final String label) throws IOException {
		final int length = input.readInt();
		if (length != expectedLength) {
			throw new IOException("Longueur de " + label + " invalide.");
		}
		return readExactBytes(input, length);
	}

	/**
	 * A single read may return fewer bytes than asked, so it loops; end of stream before length
	 * bytes means a truncated file.
	 */
	private static byte[] readExactBytes(final InputStream input, final int length) throws IOException {
		final byte[] bytes = new byte[length];
		int offset = 0;
		while (offset < length) {
			final int read = input.read(bytes, offset, length - offset);
			if (read == -1) {
				throw new IOException("Fichier incomplet ou corrompu.");
			}
			offset += read;
		}
		return bytes;
	}

	/**
	 * Through a console the input is masked, and a null from end of input becomes an empty array,
	 * which main rejects.
	 */
	private static char[] readPassword(final String prompt) throws IOException {
		final Console console = System.console();
		if (console != null) {
			final char[] password = console.readPassword(prompt);
			return password == null ? new char[0] : password;
		}

		// Repli sans console : la saisie n'est alors pas masquee.
		System.out.print(prompt);
		System.out.flush();
		// Reads one line from stdin as UTF-8; the line terminator is not part of the key.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		final String line = reader.readLine();
		return line == null ? new char[0] : line.toCharArray();
	}

	/**
	 * Reverse order puts docs/a.txt before docs, so children are deleted before their folder; a
	 * missing path returns at once.
	 */
	private static void deleteRecursively(final Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> stream = Files.walk(path)) {
			final List<Path> paths = stream.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			for (Path item : paths) {
				Files.deleteIfExists(item);
			}
		}
	}

	/**
	 * Sums regular-file sizes the same way zipSource selects files; if sizes change before
	 * zipping, the tracker caps the percentage at 100.
	 */
	private static long totalSourceBytes(final Path source) throws IOException {
		if (Files.isRegularFile(source)) {
			return Files.size(source);
		}
		long total = 0;
		try (Stream<Path> stream = Files.walk(source)) {
			final List<Path> paths = stream.collect(Collectors.toList());
			for (Path path : paths) {
				if (Files.isRegularFile(path)) {
					total += Files.size(path);
				}
			}
		}
		return total;
	}

	private static void printUsage() {
		System.out.println("Usage :");
		System.out.println("  java -cp out com.syvaria.Main");
		System.out.println("  java -cp out com.syvaria.Main encrypt <fichier-ou-dossier> <archive.coffre>");
		System.out.println("  java -cp out com.syvaria.Main decrypt <archive.coffre> <dossier-destination>");
	}

	/**
	 * Converts bytes seen into a percentage and publishes only changes: with a total of 2,000,
	 * adding 1,500 bytes publishes 75. The constructor publishes 0.
	 */
	private static final class ProgressTracker {
		private final long total;
		private final ProgressListener listener;
		private long current;
		/**
		 * Starts at -1 so the initial 0 is always published.
		 */
		private int lastPercent = -1;

		private ProgressTracker(final long total, final ProgressListener listener) {
			this.total = total;
			this.listener = listener;
			publish(0);
		}

		private void add(final long amount) {
			current += amount;
			// A total of zero or less jumps straight to 100 on the first add, avoiding a division
			// by zero.
			if (total <= 0) {
				publish(100);
			} else {
				publish((int) Math.min(100, current * 100 / total));
			}
		}

		private void finish() {
			publish(100);
		}

		private void publish(final int percent) {
			if (listener != null && percent != lastPercent) {
				lastPercent = percent;
				listener.onProgress(percent);
			}
		}
	}

	/**
	 * Passes reads straight through and reports to the tracker only the bytes actually returned;
	 * end of stream adds nothing.
	 */
	private static final class CountingInputStream extends InputStream {
		private final InputStream delegate;
		private final ProgressTracker tracker;

		private CountingInputStream(final InputStream delegate, final ProgressTracker tracker) {
			this.delegate = delegate;
			this.tracker = tracker;
		}

		@Override
		public int read() throws IOException {
			final int value = delegate.read();
			if (value != -1) {
				tracker.add(1);
			}
			return value;
		}

		@Override
		public int read(final byte[] buffer, final int offset, final int length) throws IOException {
			final int read = delegate.read(buffer, offset, length);
			if (read > 0) {
				tracker.add(read);
			}
			return read;
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}
	}

	/**
	 * The form has mode radios, source and destination fields with browse buttons, a key field and
	 * a progress bar. The bar and status label are package-visible so the worker and the updater
	 * can set them.
	 */
	static final class CoffrePanel extends JPanel {
		private final JRadioButton encryptButton = new JRadioButton("Chiffrer", true);
		private final JRadioButton decryptButton = new JRadioButton("Dechiffrer");
		private final JTextField sourceField = new JTextField();
		private final JTextField destinationField = new JTextField();
		private final JPasswordField passwordField = new JPasswordField();
		private final JButton sourceBrowseButton = new JButton("Parcourir...");
		private final JButton destinationBrowseButton = new JButton("Parcourir...");
		private final JButton runButton = new JButton("Lancer");
		final JProgressBar progressBar = new JProgressBar(0, 100);
		final JLabel statusLabel = new JLabel("Pret.");

		private CoffrePanel() {
			super(new BorderLayout(10, 10));
			setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
			setPreferredSize(new Dimension(620, 240));

			// The group makes the two modes exclusive; Chiffrer starts selected.
			final ButtonGroup group = new ButtonGroup();
			group.add(encryptButton);
			group.add(decryptButton);

			final JPanel form = new JPanel(new GridBagLayout());
			// Grid rows: mode 0, source 1, destination 2, key 3, progress 4.
			addModeRow(form);
			addPathRow(form, 1, "Source", sourceField, sourceBrowseButton);
			addPathRow(form, 2, "Destination", destinationField, destinationBrowseButton);
			addPasswordRow(form);
			addProgressRow(form);

			final JPanel actions = new JPanel(new BorderLayout(8, 8));
			final JPanel buttonLine = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttonLine.add(runButton);
			actions.add(statusLabel, BorderLayout.CENTER);
			actions.add(buttonLine, BorderLayout.EAST);

			add(form, BorderLayout.CENTER);
			add(actions, BorderLayout.SOUTH);

			sourceBrowseButton.addActionListener(new SourceBrowseListener(this));

			destinationBrowseButton.addActionListener(new DestinationBrowseListener(this));

			runButton.addActionListener(new RunListener(this));

			progressBar.setStringPainted(true);
		}

		private void addModeRow(final JPanel form) {
			final JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			modePanel.add(encryptButton);
			modePanel.add(decryptButton);
			form.add(new JLabel("Mode"), constraints(0, 0));
			final GridBagConstraints fieldConstraints = constraints(1, 0);
			fieldConstraints.gridwidth = 2;
			form.add(modePanel, fieldConstraints);
		}

		private void addPathRow(final JPanel form, final int row, final String label, final JTextField field, final JButton button) {
			form.add(new JLabel(label), constraints(0, row));
			final GridBagConstraints fieldConstraints = constraints(1, row);
			fieldConstraints.weightx = 1;
			fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			form.add(field, fieldConstraints);
			form.add(button, constraints(2, row));
		}

		private void addPasswordRow(final JPanel form) {
			form.add(new JLabel("Cle"), constraints(0, 3));
			final GridBagConstraints fieldConstraints = constraints(1, 3);
			fieldConstraints.gridwidth = 2;
			fieldConstraints.weightx = 1;
			fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			form.add(passwordField, fieldConstraints);
		}

		private void addProgressRow(final JPanel form) {
			form.add(new JLabel("Progression"), constraints(0, 4));
			final GridBagConstraints fieldConstraints = constraints(1, 4);
			fieldConstraints.gridwidth = 2;
			fieldConstraints.weightx = 1;
			fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			form.add(progressBar, fieldConstraints);
		}

		private GridBagConstraints constraints(final int x, final int y) {
			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = x;
			constraints.gridy = y;
			constraints.insets = new Insets(6, 4, 6, 4);
			constraints.anchor = GridBagConstraints.WEST;
			return constraints;
		}

		/**
		 * In encrypt mode a file or a folder can be chosen; in decrypt mode only a file, the
		 * archive.
		 */
		final void chooseSource() {
			final JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(encryptButton.isSelected() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				sourceField.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}

		/**
		 * Decrypt needs a target folder. Encrypt needs an archive file name, and the save dialog
		 * lets a name that does not yet exist be typed.
		 */
		final void chooseDestination() {
			final JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(decryptButton.isSelected() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				destinationField.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}

		/**
		 * Runs on the event thread. The password copy is handed to the worker, which clears it
		 * when done; when validation fails it is cleared here instead.
		 */
		final void runOperation() {
			final boolean encrypt = encryptButton.isSelected();
			final String sourceText = sourceField.getText().trim();
			final String destinationText = destinationField.getText().trim();
			final char[] password = passwordField.getPassword();
			if (sourceText.length() == 0 || destinationText.length() == 0 || password.length == 0) {
				Arrays.fill(password, '\0');
				JOptionPane.showMessageDialog(this, "Source, destination et cle sont obligatoires.", "Information manquante", JOptionPane.WARNING_MESSAGE);
				return;
			}

			setBusy(true);
			progressBar.setValue(0);
			statusLabel.setText(encrypt ? "Chiffrement en cours..." : "Dechiffrement en cours...");

			// Les longues operations sont confiees a un thread arriere-plan.
			// Cela evite de figer la fenetre et permet d'afficher l'etat sans boucle d'attente active.
			final SwingWorker<Void, Void> worker = new OperationWorker(this, sourceText, destinationText, encrypt, password);
			// The listener is attached before execute, so progress events from the start of the
			// run reach the bar.
			worker.addPropertyChangeListener(new ProgressBarUpdater(this));
			worker.execute();
		}

		/**
		 * Disables every input while a worker runs, so a second run cannot start; the worker
		 * re-enables them when it finishes.
		 */
		final void setBusy(final boolean busy) {
			encryptButton.setEnabled(!busy);
			decryptButton.setEnabled(!busy);
			sourceField.setEnabled(!busy);
			destinationField.setEnabled(!busy);
			passwordField.setEnabled(!busy);
			sourceBrowseButton.setEnabled(!busy);
			destinationBrowseButton.setEnabled(!busy);
			runButton.setEnabled(!busy);
		}

		/**
		 * A tag failure gets a fixed message; a null or blank message falls back to the class
		 * name, for example NullPointerException.
		 */
		final String readableError(final Throwable cause) {
			if (cause instanceof AEADBadTagException) {
				return "Cle incorrecte ou fichier chiffre corrompu.";
			}
			final String message = cause.getMessage();
			return message == null || message.trim().length() == 0 ? cause.getClass().getSimpleName() : message;
		}
	}
}
