package standin;

import app.core.GameCanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game's real downloadable content (the content server's part, which cannot be
 * had): writes, in the plainest form the engine's loaders accept, the pack the game downloads.
 * {@code res.bin} holds the 1955 slot records ResourceStore.loadStep reads (tables inline, tag 0
 * placeholders for slots nothing reads); blobs that the engine drops after use (strings, meshes,
 * skeleton, clips, textures, the colour grid, audio) are virtual records with their own
 * {@code r<slot>.bin}. Textures are solid colours, the glyph image is rasterised at generation
 * time from a TrueType font of this machine, audio is silence. Everything is zipped flat into
 * {@code <contentRoot>/480x320_none_<versionCode>/resources.zip}, the launcher's fallback path.
 */
public final class ContentPack {
	// This pack's own resources, referenced from the tables below.
	public static final int FONT_GLYPHS = 1700;
	public static final int FONT_IMAGE = 1701;
	public static final int CHART = 1702;
	public static final int GAIN = 1703;
	public static final int MUSIC_FILE = 1704;
	public static final int EFFECT_FILE = 1705;
	public static final int MESH_FLOOR = 1706;
	public static final int MESH_DANCER = 1707;
	public static final int CLIP_IDLE = 1708;
	/** The clip CharacterSprite plays as event 1746 (command 3). */
	public static final int CLIP_MOVE = 1746;
	public static final int CLIP_LIST = 1710;
	public static final int EFFECT = 1711;
	public static final int FRAME_TABLE = 1712;
	public static final int GRID = 1713;
	public static final int TEX_FLOOR = 1714;
	public static final int TEX_DANCER = 1715;
	public static final int TEX_PARTICLE = 1716;

	// Rows of GameCanvas.WIDGET_ATTRS (a widget's type id is its attribute row).
	public static final int W_TITLE = 0, W_ROOT = 1, W_LIST = 2, W_SONG = 3, W_JUDGE = 7, W_SCORE = 8, W_BONUS = 9, W_BOX = 10;
	// String ids (the first 40 of every language table).
	public static final int S_TITLE = 0, S_SONG = 1, S_PERFECT = 2, S_EARLY = 3, S_LATE = 4, S_MISS = 5,
			S_SCORE = 6, S_RATING = 7, S_COMBO = 8, S_BONUS = 9, S_READY = 10, S_ROUND_OVER = 11;

	private static final int SLOTS = 1955;
	private static final int[] LANGUAGE_SLOTS = {1282, 1281, 1292, 1288, 1283, 1290};
	private static final int[] BLEND_TEXTURES = {998, 309, 308, 677, 1229, 902, 690, 317, 316, 656, 68, 937, 1183, 1126, 553};
	private static final int BPM = 120, NOTES = 8, FIRST_BEAT = 2;
	private static final int SONG_MS = (FIRST_BEAT + NOTES) * 60000 / BPM + 500;

	private static final String[][] STRINGS = {
		{"Step Hall", "Night Run", "Perfect", "Early", "Late", "Miss", "Score %1", "Rating %1", "Combo %1",
			"Bonus on", "Ready", "Round over", "Choose a language", "Back", "Options", "Sound on", "Sound off",
			"Loading", "Paused", "Resume", "Quit", "Yes", "No", "Energy %1", "Best %1", "New best", "Track list",
			"Dancer", "Stage", "Help", "Tap on the beat", "Keep the combo", "Saved", "Stage one", "Blue floor",
			"Red floor", "Slow beat", "Fast beat", "Warm up", "Cool down"},
		{"Salle des pas", "Course de nuit", "Parfait", "Tôt", "Tard", "Raté", "Score %1", "Note %1", "Combo %1",
			"Bonus actif", "Prêt", "Manche finie", "Choisir une langue", "Retour", "Options", "Son activé",
			"Son coupé", "Chargement", "Pause", "Reprendre", "Quitter", "Oui", "Non", "Énergie %1", "Record %1",
			"Nouveau record", "Liste des pistes", "Danseur", "Scène", "Aide", "Tape sur le temps", "Garde le combo",
			"Enregistré", "Scène un", "Sol bleu", "Sol rouge", "Rythme lent", "Rythme rapide", "Échauffement",
			"Retour au calme"},
		{"Sala dei passi", "Corsa notturna", "Perfetto", "Presto", "Tardi", "Mancato", "Punti %1", "Voto %1",
			"Combo %1", "Bonus attivo", "Pronto", "Round finito", "Scegli una lingua", "Indietro", "Opzioni",
			"Audio sì", "Audio no", "Caricamento", "In pausa", "Riprendi", "Esci", "Sì", "No", "Energia %1",
			"Record %1", "Nuovo record", "Elenco brani", "Ballerino", "Palco", "Aiuto", "Tocca a tempo",
			"Tieni la combo", "Salvato", "Palco uno", "Pista blu", "Pista rossa", "Ritmo lento", "Ritmo veloce",
			"Riscaldamento", "Defaticamento"},
		{"Schritthalle", "Nachtlauf", "Perfekt", "Früh", "Spät", "Daneben", "Punkte %1", "Wertung %1", "Kombo %1",
			"Bonus an", "Bereit", "Runde vorbei", "Sprache wählen", "Zurück", "Optionen", "Ton an", "Ton aus",
			"Laden", "Pause", "Weiter", "Beenden", "Ja", "Nein", "Energie %1", "Bestwert %1", "Neuer Bestwert",
			"Titelliste", "Tänzer", "Bühne", "Hilfe", "Im Takt tippen", "Kombo halten", "Gespeichert", "Bühne eins",
			"Blauer Boden", "Roter Boden", "Langsamer Takt", "Schneller Takt", "Aufwärmen", "Abkühlen"},
		{"Sala de pasos", "Carrera nocturna", "Perfecto", "Pronto", "Tarde", "Fallo", "Puntos %1", "Nota %1",
			"Combo %1", "Bonus activo", "Listo", "Ronda terminada", "Elige un idioma", "Volver", "Opciones",
			"Sonido sí", "Sonido no", "Cargando", "En pausa", "Seguir", "Salir", "Sí", "No", "Energía %1",
			"Récord %1", "Nuevo récord", "Lista de temas", "Bailarín", "Escenario", "Ayuda", "Toca al ritmo",
			"Mantén el combo", "Guardado", "Escenario uno", "Suelo azul", "Suelo rojo", "Ritmo lento",
			"Ritmo rápido", "Calentamiento", "Enfriamiento"},
		{"Suteppu Horu", "Yoru no Hashiri", "Kanpeki", "Hayai", "Osoi", "Misu", "Sukoa %1", "Hyoka %1",
			"Konbo %1", "Bonasu on", "Junbi", "Raundo owari", "Gengo o erabu", "Modoru", "Settei", "Oto on",
			"Oto ofu", "Yomikomi", "Teishi", "Saikai", "Owaru", "Hai", "Iie", "Enerugi %1", "Besuto %1",
			"Shin kiroku", "Kyoku risuto", "Dansa", "Suteji", "Herupu", "Byoto ni tappu", "Konbo o tamotsu",
			"Hozon shita", "Suteji ichi", "Aoi yuka", "Akai yuka", "Osoi bito", "Hayai bito", "Junbi undo",
			"Kuru daun"},
	};

	private final byte[][] records = new byte[SLOTS][];
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	private ContentPack() {
	}

	/** Writes the zip for the content server and returns it. */
	public static File write(File contentRoot, int versionCode) throws IOException {
		File dir = new File(contentRoot, "480x320_none_" + versionCode);
		dir.mkdirs();
		File zip = new File(dir, "resources.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			for (Map.Entry<String, byte[]> e : build().entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(0L);
				out.putNextEntry(entry);
				out.write(e.getValue());
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		return zip;
	}

	/** The unpacked files by name: res.bin, then the r&lt;slot&gt;.bin files. */
	public static Map<String, byte[]> build() throws IOException {
		return new ContentPack().make();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: ContentPack <content server folder> [versionCode]");
			System.exit(2);
		}
		File zip = write(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
		System.out.println(zip + " " + zip.length() + " bytes");
	}

	private Map<String, byte[]> make() throws IOException {
		basePack();
		renderTables();
		stage();
		screens();
		round();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream res = new DataOutputStream(bytes);
		res.writeShort(SLOTS);
		for (byte[] record : records) {
			// Tag 0 with no payload: an empty slot.
			res.write(record != null ? record : new byte[2]);
		}
		Map<String, byte[]> all = new LinkedHashMap<String, byte[]>();
		all.put("res.bin", bytes.toByteArray());
		all.putAll(files);
		return all;
	}

	// ---- base pack: sine, keys, strings, font --------------------------------------------------

	private void basePack() throws IOException {
		// 580: a quarter sine wave, 257 steps of 1/1024 turn, 1024 = 1.0.
		short[] sine = new short[257];
		for (int i = 0; i < sine.length; i++) {
			sine[i] = (short) Math.round(1024 * Math.sin(i * Math.PI / 512));
		}
		shorts(580, 1, sine);

		// 1951: key code, key flags, rotations (one bit each); MIDP codes, then the codes
		// GameCanvas falls back to by key kind.
		int up = 258, down = 4100, left = 1040, right = 2080, fire = 16392, any = 15;
		ints(1951, 3,
				-1, up, any, -2, down, any, -3, left, any, -4, right, any, -5, fire, any,
				232644061, up, any, 196852667, down, any, 178956970, left, any, 214748364, right, any,
				250539758, fire, any);

		TreeSet<Character> chars = new TreeSet<Character>();
		for (int lang = 0; lang < STRINGS.length; lang++) {
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(blob);
			out.writeShort(STRINGS[lang].length);
			for (String s : STRINGS[lang]) {
				out.writeUTF(s);
				for (char c : s.toCharArray()) {
					chars.add(c);
				}
			}
			// setLanguage drops the table after reading it, so it stays loadable from its file.
			file(LANGUAGE_SLOTS[lang], 2, bytesRecord(2, blob.toByteArray()));
		}
		for (char c = '0'; c <= '9'; c++) {
			chars.add(c);
		}
		chars.remove(' ');
		font(chars);
	}

	private void font(TreeSet<Character> chars) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		File ttf = findFont(new File("/usr/share/fonts"));
		if (ttf == null) {
			throw new IOException("no TrueType font under /usr/share/fonts");
		}
		Font face;
		try {
			face = Font.createFont(Font.TRUETYPE_FONT, ttf).deriveFont(12f);
		} catch (java.awt.FontFormatException e) {
			throw new IOException(e);
		}
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = scratch.createGraphics().getFontMetrics(face);
		int ascent = fm.getAscent(), descent = fm.getDescent(), height = ascent + descent;
		int atlasW = 128, glyphs = chars.size();
		int[] sx = new int[glyphs], sy = new int[glyphs], adv = new int[glyphs];
		int x = 0, y = 0, i = 0;
		for (char c : chars) {
			adv[i] = Math.max(1, fm.charWidth(c));
			if (x + adv[i] > atlasW) {
				x = 0;
				y += height;
			}
			sx[i] = x;
			sy[i] = y;
			x += adv[i];
			i++;
		}
		int atlasH = Integer.highestOneBit(Math.max(1, y + height - 1)) << 1;
		BufferedImage atlas = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = atlas.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(face);
		g.setColor(Color.WHITE);
		i = 0;
		for (char c : chars) {
			g.drawString(String.valueOf(c), sx[i], sy[i] + ascent);
			i++;
		}
		g.dispose();
		// Alpha-only image: the text colour comes from the draw colour.
		byte[] alpha = new byte[atlasW * atlasH];
		for (int p = 0; p < alpha.length; p++) {
			alpha[p] = (byte) (atlas.getRGB(p % atlasW, p / atlasW) >>> 24);
		}
		file(FONT_IMAGE, 18, texture(atlasW, atlasH, 6406, 8, alpha));

		// Glyph blob as BitmapFont reads it: header, sorted code points, offsets, glyph records
		// (advance, one piece: source x/y, offset x/y, width, height).
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(blob);
		out.write(new byte[] {0, 0, 0, (byte) descent, (byte) ascent, (byte) fm.getLeading(), (byte) fm.charWidth(' '), 0});
		out.writeShort(glyphs);
		out.writeShort(0);
		for (char c : chars) {
			out.writeShort(c);
		}
		for (i = 0; i < glyphs; i++) {
			out.writeShort(i * 8);
		}
		for (i = 0; i < glyphs; i++) {
			out.write(new byte[] {(byte) adv[i], 1, (byte) sx[i], (byte) sy[i], 0, (byte) -descent, (byte) adv[i], (byte) height});
		}
		bytes(FONT_GLYPHS, blob.toByteArray());
		// One font: glyph blob, glyph image, three unused columns, text colour.
		ints(GameCanvas.FONT_TABLE, 6, FONT_GLYPHS, FONT_IMAGE, 0, 0, 0, 0xFFFFFFFF);
	}

	private static File findFont(File dir) {
		File[] list = dir.listFiles();
		File any = null;
		if (list != null) {
			for (File f : list) {
				File found = f.isDirectory() ? findFont(f) : f.getName().toLowerCase().endsWith(".ttf") ? f : null;
				if (found != null && found.getName().equals("DejaVuSans.ttf")) {
					return found;
				}
				if (any == null) {
					any = found;
				}
			}
		}
		return any;
	}

	// ---- data writers --------------------------------------------------------------------------

	private void ints(int slot, int cols, int... data) throws IOException {
		records[slot] = intsRecord(cols, data);
	}

	private static byte[] intsRecord(int cols, int... data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = table(b, 4, cols, data.length / cols);
		for (int v : data) {
			out.writeInt(v);
		}
		return b.toByteArray();
	}

	private void shorts(int slot, int cols, short[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = table(b, 3, cols, data.length / cols);
		for (short v : data) {
			out.writeShort(v);
		}
		records[slot] = b.toByteArray();
	}

	/** A table record's header: tag, columns, rows. */
	private static DataOutputStream table(ByteArrayOutputStream b, int tag, int cols, int rows) throws IOException {
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(tag);
		out.writeShort(cols);
		out.writeShort(rows);
		return out;
	}

	private void bytes(int slot, byte[] data) throws IOException {
		records[slot] = bytesRecord(2, data);
	}

	/** A byte record: tag, the length as two shorts (one column of n rows), the bytes. */
	private static byte[] bytesRecord(int tag, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(tag);
		if (data.length <= 0xFFFF) {
			out.writeShort(1);
			out.writeShort(data.length);
		} else {
			out.writeShort(0x8000 | data.length >> 16);
			out.writeShort(data.length);
		}
		out.write(data);
		return b.toByteArray();
	}

	/** A virtual pack record: the slot loads the given record from /r&lt;slot&gt;.bin when used. */
	private void file(int slot, int type, byte[] record) {
		records[slot] = new byte[] {(byte) (0x80 | type >> 8), (byte) type};
		files.put("r" + slot + ".bin", record);
	}

	/** A plain texture: the 16-byte header GlesRenderer.uploadPlain reads, then one level. */
	private static byte[] texture(int w, int h, int format, int bitsPerPixel, byte[] pixels) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(w);
		out.writeShort(h);
		out.writeShort(w);
		out.writeShort(h);
		out.writeShort(1);
		out.writeShort(format);
		out.writeShort(5121);
		out.writeByte(bitsPerPixel);
		out.writeByte(0);
		out.write(pixels);
		return bytesRecord(18, b.toByteArray());
	}

	/** A 1x1 RGBA texture of one colour (0xRRGGBB). */
	private void solid(int slot, int rgb) throws IOException {
		file(slot, 18, texture(1, 1, 6408, 32, new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, -1}));
	}

	// ---- renderer, lights, particles -----------------------------------------------------------

	private void renderTables() throws IOException {
		// 132: the renderer's capabilities in the order it indexes them: GL enum, 0 = glEnable or
		// 1 = client state, cached state.
		ints(132, 3,
				2896, 0, 0, // 0 lighting (state field 2)
				2884, 0, 0, // 1 face culling (state field 3; off in the 2D pass)
				3089, 0, 0, // 2 scissor test (off in the 3D pass)
				3042, 0, 0, // 3 blending (state field 6)
				2929, 0, 0, // 4 depth test (state field 1)
				3008, 0, 0, // 5 alpha test (state field 11)
				32884, 1, 0, // 6 vertex array
				32885, 1, 0, // 7 normal array
				32886, 1, 0); // 8 colour array
		// 1320: render states, 29 fields. Rows 0 (textured) and 1 (flat) are the 2D batches'
		// states; 2 floor, 3 dancer, 4 shadow.
		int[] states = new int[5 * 29];
		for (int row = 0; row < 5; row++) {
			boolean flat2d = row < 2, mesh = row == 2 || row == 3;
			int[] s = {515, flat2d ? 0 : 1, 0, 0, mesh ? 1 : 0, 1029, mesh ? 0 : 1, 770, 771, 0, 0, 0, 0,
				row == 0 ? -2 : row == 2 ? TEX_FLOOR : row == 3 ? TEX_DANCER : -1, -1, 0, 0,
				9729, 9729, 9729, 9729, 10497, 10497, 10497, 10497, 8448, 8448, flat2d ? 1 : 0, 0};
			System.arraycopy(s, 0, states, row * 29, 29);
		}
		ints(1320, 29, states);
		// 1395: planes (id, sort key, up to four state rows); ids are the meshes' group handles.
		// Row 2 is also the shadow pass's plane (renderer parameter 3).
		ints(1395, 6, 1, 0, 2, -1, -1, -1, 2, 1, 3, -1, -1, -1, 3, 2, 4, -1, -1, -1);
		// The game creates the renderer, which reads these three, before it loads the pack.
		for (int slot : new int[] {132, 1320, 1395}) file(slot, 4, records[slot]);
		// 1948: lights (enabled, ambient rgb, diffuse rgb, 3 moving-light fields, direction), 1024 = 1.0.
		int[] light = {1, 512, 512, 512, 1024, 1024, 1024, 0, 0, 0, 0, -1024, -512};
		int[] lights = new int[3 * 13];
		for (int row = 0; row < 3; row++) {
			System.arraycopy(light, 0, lights, row * 13, 13);
		}
		ints(1948, 13, lights);
		// 1935 row 0: clear the 3D pass (bit 1) to the colour in field 1.
		ints(1935, 5, 1, 0xFF101828, -1, -1, 0);
		// 1321: particle frames (texture, x, y, w, h, state); 1952: particle types, 27 fields.
		ints(1321, 6, TEX_PARTICLE, 0, 0, 1, 1, 0);
		int[] voices = new int[15 * 27];
		for (int row = 0; row < 15; row++) {
			boolean combo = row < 4;
			int[] v = {0, -1, 0, combo ? 8192 : 1, combo ? 1 : 0, 96, 16, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
				0xFFFFFFFF, -1, 0, 0, -1, -1, -1, 0, 1024, 1024, 0, 64, 0, 1024, 0, 0, 0};
			System.arraycopy(v, 0, voices, row * 27, 27);
		}
		ints(1952, 27, voices);
		solid(TEX_PARTICLE, 0xFFFFFF);
	}

	// ---- level, stage, floor, dancer, skeleton, clips, camera ------------------------------------

	private void stage() throws IOException {
		// 1876: level 0 uses stage set 0. 1397: body slots 0-8 and head slot 9 (node rows, -1
		// none), then the colour grid.
		ints(1876, 1, 0);
		ints(1397, 11, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, GRID);
		// 2x2 floor colours over x -8192..8192, z -6144..6144.
		file(GRID, 4, intsRecord(2, 0x3050A0, 0xA03050, 0x50A030, 0xA0A040));
		// 1396: nodes (two unused columns, flags, mesh, kind 1 = morph mesh, else skinned).
		// Nodes 2-13 are never used (flag 1: built on first use); 14 is the belt item the
		// dancer view always links.
		int[] nodes = new int[15 * 5];
		for (int row = 0; row < 15; row++) {
			int[] n = row == 0 ? new int[] {0, 0, 0, MESH_FLOOR, 1} : row == 1 ? new int[] {0, 0, 0, MESH_DANCER, 0}
					: new int[] {0, 0, 1, row == 14 ? MESH_FLOOR : -1, 1};
			System.arraycopy(n, 0, nodes, row * 5, 5);
		}
		ints(1396, 5, nodes);
		// 1920: dancer 0: node (high and low detail), scale 1.0 in 16.16 of 153.6, frame table.
		int[] dancer = new int[19];
		dancer[0] = 1;
		dancer[1] = 1;
		dancer[15] = 427;
		dancer[18] = FRAME_TABLE;
		ints(1920, 19, dancer);
		ints(FRAME_TABLE, 2, CLIP_IDLE, 1000);
		// 1922: item 0's overlay sprite.
		int[] item = new int[13];
		item[12] = 540;
		ints(1922, 13, item);

		solid(TEX_FLOOR, 0x406080);
		solid(TEX_DANCER, 0xE08030);
		int[] fixed = {1144, 220, 1213, 303, 540};
		for (int id : fixed) {
			solid(id, 0x808080);
		}
		for (int id : BLEND_TEXTURES) {
			solid(id, 0xC0C0C0);
		}
		file(MESH_FLOOR, 2, bytesRecord(2, floorMesh()));
		file(MESH_DANCER, 2, bytesRecord(2, dancerMesh()));
		file(842, 2, bytesRecord(2, skeleton()));
		file(CLIP_IDLE, 2, bytesRecord(2, clip(false)));
		file(CLIP_MOVE, 2, bytesRecord(2, clip(true)));
		ints(CLIP_LIST, 1, CLIP_IDLE, CLIP_MOVE);
		ints(EFFECT, 12, new int[12]);

		// 8: camera poses: follow UpperBody, eye and target offsets, damping, a slow sway of the
		// eye (flag 1), ease-in frames, interpolation ends.
		int[] pose = {1, 0, 400, 4000, 0, 200, 0, 256, 256, 256, 1, 256, 256, 512, 512, 8, 8, 0, 0, 0, 0, 0, 0};
		int[] poses = new int[12 * 23];
		for (int row = 0; row < 12; row++) {
			System.arraycopy(pose, 0, poses, row * 23, 23);
		}
		ints(8, 23, poses);
	}

	/** MorphMesh blob: a 16384 x 12288 quad at y = 0 with one group, positions and one UV set. */
	private static byte[] floorMesh() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(2 | 8);
		out.writeInt(4);
		out.writeInt(6);
		for (int index : new int[] {0, 1, 2, 0, 2, 3}) {
			out.writeShort(Short.reverseBytes((short) index));
		}
		out.writeInt(1);
		out.writeInt(1);
		out.writeUTF("floor");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(6);
		// Vertex layout: stride 8, shorts x y z at 0, bytes u v at 6; then normals, the second
		// UV set and colours are absent.
		out.writeShort(8);
		out.writeShort(3);
		out.writeShort(0);
		floats(out, 1, 0, 0, 0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(2);
		out.writeShort(6);
		floats(out, 1, 0, 0, 0);
		out.writeShort(0);
		out.writeShort(0);
		floats(out, 0, 0, 0, 0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		int[][] corners = {{-8192, -6144, 0, 0}, {8192, -6144, 1, 0}, {8192, 6144, 1, 1}, {-8192, 6144, 0, 1}};
		for (int[] c : corners) {
			out.writeShort(Short.reverseBytes((short) c[0]));
			out.writeShort(0);
			out.writeShort(Short.reverseBytes((short) c[1]));
			out.writeByte(c[2]);
			out.writeByte(c[3]);
		}
		return b.toByteArray();
	}

	private static final String[] JOINTS = {"UpperBody", "Head", "skeleton_belt", "RHand", "LHand", "RFootBone2", "LFootBone2"};
	// Joint offsets from their parent (UpperBody's from GlobalSRT, the others' from UpperBody).
	private static final float[][] JOINT_AT = {{0, 1000, 0}, {0, 600, 0}, {0, -50, 0}, {-450, 450, 0}, {450, 450, 0},
		{-150, -950, 0}, {150, -950, 0}};
	// One triangle per joint, in the joint's own space.
	private static final float[][] PART = {{-200, 0, 0, 200, 0, 0, 0, 550, 0}, {-100, 0, 0, 100, 0, 0, 0, 250, 0},
		{-180, -40, 0, 180, -40, 0, 0, 60, 0}, {-50, 0, 0, 50, 0, 0, 0, -150, 0}, {-50, 0, 0, 50, 0, 0, 0, -150, 0},
		{-60, 0, 0, 60, 0, 0, 0, 0, 200}, {-60, 0, 0, 60, 0, 0, 0, 0, 200}};

	/** SkinnedMesh blob: one rigid triangle per named joint, one material range, one UV set. */
	private static byte[] dancerMesh() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		int bones = JOINTS.length, vertices = bones * 3;
		out.writeInt(2 | 8);
		out.writeInt(bones);
		out.writeInt(1);
		for (String name : JOINTS) {
			out.writeUTF(name);
			floats(out, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0);
		}
		floats(out, 1, 0, 0, 0);
		out.writeInt(vertices);
		for (float[] part : PART) {
			floats(out, part);
		}
		out.writeInt(1);
		out.writeInt(bones);
		for (int i = 0; i < bones; i++) {
			out.writeShort(1);
			out.writeShort(3);
			out.writeShort(i);
		}
		for (int i = 0; i < bones; i++) {
			out.writeFloat(1);
		}
		out.writeInt(1);
		out.writeInt(2);
		out.writeUTF("dancer");
		out.writeInt(0);
		out.writeInt(vertices);
		out.writeInt(vertices);
		for (int i = 0; i < vertices; i++) {
			out.writeShort(Short.reverseBytes((short) i));
		}
		out.writeShort(2);
		floats(out, 1, 0, 0, 0);
		out.write(new byte[vertices * 2]);
		return b.toByteArray();
	}

	/** SceneNode block: a skipped int, then GlobalSRT holding UpperBody holding the other joints. */
	private static byte[] skeleton() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(0);
		node(out, "GlobalSRT", new float[3], 1);
		node(out, JOINTS[0], JOINT_AT[0], JOINTS.length - 1);
		for (int i = 1; i < JOINTS.length; i++) {
			node(out, JOINTS[i], JOINT_AT[i], 0);
		}
		return b.toByteArray();
	}

	private static void node(DataOutputStream out, String name, float[] at, int children) throws IOException {
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(1);
		floats(out, 1, 0, 0, 0, 1, 0, 0, 0, 1, at[0], at[1], at[2]);
		out.writeInt(children);
	}

	/**
	 * Clip block: curve count, duration, curves (name, type 0 translation / 1 rotation as w x y z,
	 * key count, key times, key values). Both clips key UpperBody's translation and rotation, which
	 * chaining clips needs; the idle clip sways and raises the hands, the other one kicks.
	 */
	private static byte[] clip(boolean move) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		float c = (float) Math.cos(Math.PI / 18), s = (float) Math.sin(Math.PI / 18);
		out.writeInt(4);
		out.writeFloat(2);
		curve(out, "UpperBody", 0, 0, 1000, 0, 0, 1040, 0, 0, 1000, 0);
		curve(out, "UpperBody", 1, 1, 0, 0, 0, c, 0, move ? -s : s, 0, 1, 0, 0, 0);
		if (move) {
			curve(out, "RFootBone2", 0, -150, -950, 0, -150, -800, 300, -150, -950, 0);
			curve(out, "LFootBone2", 0, 150, -950, 0, 150, -950, 0, 150, -950, 0);
		} else {
			curve(out, "RHand", 1, 1, 0, 0, 0, c, 0, 0, -s, 1, 0, 0, 0);
			curve(out, "LHand", 1, 1, 0, 0, 0, c, 0, 0, s, 1, 0, 0, 0);
		}
		return b.toByteArray();
	}

	private static void curve(DataOutputStream out, String name, int type, float... values) throws IOException {
		out.writeUTF(name);
		out.writeInt(type);
		out.writeInt(3);
		floats(out, 0, 1, 2);
		floats(out, values);
	}

	private static void floats(DataOutputStream out, float... values) throws IOException {
		for (float v : values) {
			out.writeFloat(v);
		}
	}

	// ---- screens: widgets, views, toggles ------------------------------------------------------

	private void screens() throws IOException {
		// Widget attribute rows, 27 columns (layout type, font, string, sprite, layout flags,
		// alignment, anchor, pressed, focused, active and visible conditions, columns, rows,
		// selectable, scrollable, padding x/y, kind, fixed width/height, background, fill, pivot
		// x/y/mode, anchor mask, apply bits). Condition 2 = always, 4 = toggle bit 0. The root
		// fills the screen; the list holds its lines and scrolls in the box, three lines high.
		int[][] attrs = {
			label(S_TITLE, 0, 2),
			{4, 0, -1, -1, 4, 1 | 2, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0},
			{4, 0, -1, -1, 4, 1, 0, 0, 0, 2, 2, 0, 0, 0, 1, 4, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0},
			label(S_SONG, 1, 2),
			label(38, 1, 2),
			label(39, 1, 2),
			label(36, 1, 2),
			label(S_READY, 0, 2),
			label(S_SCORE, 0, 2),
			label(S_BONUS, 0, 4),
			{4, 0, -1, -1, 4, 1, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 57, 0xFF203048, 1, 0, 0, 0, 0, 0},
		};
		// The song has the focus at first. The judgement, aligned and drawn at its bottom, ends
		// the list's viewport above it, at the box's bottom.
		attrs[W_SONG][8] = 1;
		attrs[W_JUDGE][5] = 1 | 0x20;
		attrs[W_JUDGE][6] = 0x20;
		int[] attrData = new int[attrs.length * 27];
		for (int i = 0; i < attrs.length; i++) {
			System.arraycopy(attrs[i], 0, attrData, i * 27, 27);
		}
		ints(GameCanvas.WIDGET_ATTRS, 27, attrData);
		// Widget tree rows: unused, first child, next sibling, unused, attribute row. Root:
		// title, the box with the song list (song, three lines), judgement, score, the
		// toggle-bound label.
		ints(GameCanvas.WIDGET_TREE, 5,
				0, 1, -1, 0, W_ROOT,
				0, -1, 10, 0, W_TITLE,
				0, 3, -1, 0, W_LIST,
				0, -1, 4, 0, W_SONG,
				0, -1, 5, 0, 4,
				0, -1, 6, 0, 5,
				0, -1, -1, 0, 6,
				0, -1, 8, 0, W_JUDGE,
				0, -1, 9, 0, W_SCORE,
				0, -1, -1, 0, W_BONUS,
				0, 2, 7, 0, W_BOX);
		// One view covering the screen: bounds, no children, group, no resource, always visible
		// and enabled, weight, tag.
		ints(GameCanvas.VIEWS, 12, 0, 0, 480, 320, 0, 0, 0, -1, 2, 2, 0, 0);
		// Toggle row 0: switching on sets toggle bit 0 (action 3), off clears it (action 4).
		ints(GameCanvas.TOGGLE_TABLE, 8, 0, 0, 0, 0, 0, 0, 3, 4);
		// Preload entries (unused, type 3 = every row's column 0 of the table in [4] / 4 = the
		// slot in [4], unused, unused, group, unused, key -1 = any character): the clips and the
		// skeleton.
		ints(GameCanvas.PRELOAD_TABLE, 9, 0, 3, 0, 0, CLIP_LIST, 0, 0, 0, -1, 0, 4, 0, 0, 842, 0, 0, 0, -1);
	}

	/** A one-line text widget; a non-zero selectable makes it focusable. */
	private static int[] label(int string, int selectable, int visible) {
		return new int[] {2, 0, string, -1, 0, 1, 0, 0, 0, 2, visible, 0, 0, selectable, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}

	// ---- the round: song, chart, gain, sound bank ------------------------------------------------

	private void round() throws IOException {
		// 346: song 0: chart, BPM in 12.20 fixed point, offset ms, gain table, clip list and
		// effect for the dancer's sequence.
		ints(346, 6, CHART, BPM << 20, 0, GAIN, CLIP_LIST, EFFECT);
		// Chart: one note per beat (beat x 64, type, unused, no link, no back-link, time, state,
		// source, unused).
		int[] chart = new int[NOTES * 9];
		for (int i = 0; i < NOTES; i++) {
			int[] note = {(FIRST_BEAT + i) * 64, 0, 0, -1, -1, 0, 0, 0, 0};
			System.arraycopy(note, 0, chart, i * 9, 9);
		}
		ints(CHART, 9, chart);
		// Gain bytes, one per 100 ms: a pulse at every beat.
		byte[] gain = new byte[SONG_MS / 100];
		for (int i = 0; i < gain.length; i++) {
			gain[i] = (byte) (i % 5 == 0 ? 124 : 0);
		}
		bytes(GAIN, gain);
		// Sound bank rows (file, fade-in, fade-out, format 9 = MediaPlayer, volume, loop offset,
		// flags): 0 the music, 6-13 the miss and stray-tap sounds; 1-5 have no file.
		int[] bank = new int[14 * 7];
		for (int row = 0; row < 14; row++) {
			int[] r = row == 0 ? new int[] {MUSIC_FILE, 0, 10, 9, 100, 0, 0}
					: row < 6 ? new int[] {-1, 0, 0, 0, 0, 0, 0} : new int[] {EFFECT_FILE, 0, 0, 0, 100, 0, 0};
			System.arraycopy(r, 0, bank, row * 7, 7);
		}
		ints(GameCanvas.SOUND_BANK, 7, bank);
		// The channels skip the 6-byte record header and play the rest: silent 8 kHz WAVs.
		file(MUSIC_FILE, 2, bytesRecord(2, silence(SONG_MS)));
		file(EFFECT_FILE, 2, bytesRecord(2, silence(100)));
	}

	private static byte[] silence(int ms) throws IOException {
		int n = ms * 8;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes("US-ASCII"));
		le(b, 36 + n);
		b.write("WAVEfmt ".getBytes("US-ASCII"));
		le(b, 16);
		le(b, 1 | 1 << 16);
		le(b, 8000);
		le(b, 8000);
		le(b, 1 | 8 << 16);
		b.write("data".getBytes("US-ASCII"));
		le(b, n);
		for (int i = 0; i < n; i++) {
			b.write(128);
		}
		return b.toByteArray();
	}

	private static void le(OutputStream out, int v) throws IOException {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}
}
