/*
 * Runs the native raw decoder and DecoderHelper against one small DNG, copied into a temporary
 * folder for each test. The tests cover the raw bounds and the embedded preview, the turned bitmap
 * and its colour gradients, and the three unpacked layouts of one pixel. They also cover TIFF and
 * JPEG output, and the failure path for a file that is not raw, after which the decoder must still
 * work. Converted files land beside the copy in the temporary root, so their names can be
 * predicted.
 */
package com.elrelia.dcraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** raw6.dng: 64x48 RGGB raw whose red grows to the right and green downwards, a 32x24 preview, orientation 6. */
@RunWith(RobolectricTestRunner.class)
public class DCRawDecoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	private String dng() throws Exception {
		// newFile has already created an empty IMG_1.dng, so the copy needs REPLACE_EXISTING. The
		// name IMG_1 is what makes the JPEG test expect IMG_1.jpg and then IMG_1_1.jpg.
		File copy = tmp.newFile("IMG_1.dng");
		Files.copy(new File("src/test/resources/raw6.dng").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return copy.getAbsolutePath();
	}

	@Test
	public void boundsAndPreview() throws Exception {
		String dng = dng();
		// Zero means success, and the call fills the width and height read by the next two calls.
		// These are the raw sensor sizes, 64x48, before orientation 6 is applied.
		assertEquals(0, DCRawDecoder.decodeBounds(dng));
		assertEquals(64, DCRawDecoder.getWidth());
		assertEquals(48, DCRawDecoder.getHeight());

		// The 32x24 preview comes back 24 wide and 32 tall, so the preview is turned by the
		// orientation as well.
		Bitmap preview = DCRawDecoder.getJpgBitmap(dng, 4000000);
		assertEquals(24, preview.getWidth());
		assertEquals(32, preview.getHeight());
	}

	@Test
	public void decodesTurnedImageWhoseColoursFollowTheRawData() throws Exception {
		Bitmap bitmap = DCRawDecoder.decode(context, dng(), false, 0, null);
		// Turned clockwise: raw x runs downwards, raw y from right to left.
		assertEquals(48, bitmap.getWidth());
		assertEquals(64, bitmap.getHeight());
		// After the clockwise turn, raw x runs down the output, so red, which grows rightwards in
		// the raw, is higher low in column 24 than near its top. The margin of 100 out of 255 asks
		// for a clear gradient, not noise.
		assertTrue(Color.red(bitmap.getPixel(24, 60)) > Color.red(bitmap.getPixel(24, 3)) + 100);
		// Raw y now runs from right to left, so green, which grows downwards in the raw, is
		// stronger at x 3 than at x 44.
		assertTrue(Color.green(bitmap.getPixel(3, 32)) > Color.green(bitmap.getPixel(44, 32)) + 100);
	}

	@Test
	public void unpacksTheSamePixelInEveryLayout() throws Exception {
		// The loop treats decode16's output as four shorts per pixel, with red at offset 0, blue
		// at 2 and green at 3. It picks the pixel whose green, read unsigned through & 0xFFFF, is
		// highest.
		short[] pixels = DCRawDecoder.decode16(dng(), false, 0);
		int brightest = 0;
		for (int i = 0; i < pixels.length; i += 4) {
			if ((pixels[i + 3] & 0xFFFF) > (pixels[brightest + 3] & 0xFFFF)) {
				brightest = i;
			}
		}
		int pixel = brightest / 4;
		int red = pixels[brightest] & 0xFFFF, green = pixels[brightest + 3] & 0xFFFF, blue = pixels[brightest + 2] & 0xFFFF;
		// A green of at least 0x8000 has the short's top bit set, so a layout that carried the
		// sign over would fail the comparisons below.
		assertTrue(green >= 0x8000);

		// The long layout packs one pixel per long, with red, green and blue as 16-bit fields at
		// bits 32, 16 and 0. The int layout keeps four ints per pixel but puts red at offset 1,
		// green at 2 and blue at 3.
		assertEquals(((long) red << 32) + ((long) green << 16) + blue, DCRawDecoder.getPixelsLong()[pixel]);
		int[] ints = DCRawDecoder.getPixelsInt();
		assertEquals(red, ints[brightest + 1]);
		assertEquals(green, ints[brightest + 2]);
		assertEquals(blue, ints[brightest + 3]);
		// The float layout has three floats per pixel for all 64x48 raw pixels, with 65535 scaled
		// to 1.
		float[] floats = DCRawDecoder.getPixelsFloat();
		assertEquals(64 * 48 * 3, floats.length);
		assertEquals(green / 65535f, floats[3 * pixel + 1], 1e-6);
	}

	@Test
	public void writesTiff() throws Exception {
		File tiff = new File(tmp.getRoot(), "out.tiff");
		// The TIFF is turned like the bitmap: 48 wide and 64 tall.
		assertTrue(DCRawDecoder.decode(dng(), tiff.getAbsolutePath(), false, 1, 0));
		BufferedImage image = ImageIO.read(tiff);
		assertEquals(48, image.getWidth());
		assertEquals(64, image.getHeight());
	}

	@Test
	public void convertsToJpegBesideTheSource() throws Exception {
		File dng = new File(dng());
		// A second conversion does not overwrite IMG_1.jpg but takes IMG_1_1.jpg. The first JPEG
		// has the turned width of 48.
		assertEquals(new File(tmp.getRoot(), "IMG_1.jpg"), DecoderHelper.decodeRaw(context, dng, false));
		assertEquals(new File(tmp.getRoot(), "IMG_1_1.jpg"), DecoderHelper.decodeRaw(context, dng, false));
		assertEquals(48, ImageIO.read(new File(tmp.getRoot(), "IMG_1.jpg")).getWidth());
	}

	@Test
	public void fileThatIsNotRawFailsAndLeavesTheDecoderUsable() throws Exception {
		File text = tmp.newFile("notes.cr2");
		Files.write(text.toPath(), "not a raw file".getBytes());
		String path = text.getAbsolutePath();

		// Each entry point reports the failure its own way: a nonzero code, null or false. No
		// notes.jpg is left behind.
		assertNotEquals(0, DCRawDecoder.decodeBounds(path));
		assertNull(DCRawDecoder.getJpgBitmap(path, 4000000));
		assertNull(DCRawDecoder.decode(context, path, false, 0, null));
		assertNull(DCRawDecoder.decode16(path, false, 0));
		assertFalse(DCRawDecoder.decode(path, new File(tmp.getRoot(), "out.tiff").getAbsolutePath(), false, 1, 0));
		assertNull(DecoderHelper.decodeRaw(context, text, false));
		assertFalse(new File(tmp.getRoot(), "notes.jpg").exists());

		// A good decode right after the failures shows that a failed decode leaves nothing that
		// blocks the next one.
		assertNotNull(DCRawDecoder.decode(context, dng(), false, 0, null));

		// Without external storage the decode throws, and another thread can still decode.
		Context noStorage = new ContextWrapper(context) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		};
		String dng = new File(tmp.getRoot(), "IMG_1.dng").getAbsolutePath();
		assertThrows(NullPointerException.class, () -> DCRawDecoder.decode(noStorage, dng, false, 0, null));
		// The bounds decode runs on a new thread with a 20 second limit. If the throwing decode
		// had left a lock held, get would time out instead of the test hanging.
		FutureTask<Integer> other = new FutureTask<Integer>(() -> DCRawDecoder.decodeBounds(dng));
		new Thread(other).start();
		assertEquals(0, (int) other.get(20, TimeUnit.SECONDS));
	}
}
