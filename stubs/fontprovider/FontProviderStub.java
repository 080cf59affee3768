// Stand-in: a downloadable-fonts provider app, a separate host app that these machines lack.
package fontprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Serves one font file of this machine through FontsContractCompat's provider contract: the
 * system property fontprovider.file, by default
 * /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf (Debian package fonts-dejavu-core).
 *
 * query(): the selection argument is the font request's query, either a family name or
 * "name=Family&..." form. When the name equals (ignoring case) the family read from the file's
 * 'name' table, one row in the columns of FontsContractCompat.Columns is returned, with weight
 * and italic read from its 'OS/2' table; any other name gives an empty cursor. An unreadable file
 * gives one row with RESULT_CODE_FONT_UNAVAILABLE.
 * openFile(): content://authority/file/1 opens that file read-only.
 */
public class FontProviderStub extends ContentProvider {
    private static final long FILE_ID = 1;
    private static final String[] COLUMNS = {Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX,
            Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE};

    private File fontFile;

    @Override
    public boolean onCreate() {
        fontFile = new File(System.getProperty("fontprovider.file",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String wanted = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";
        for (String part : wanted.split("&")) {
            if (part.startsWith("name=")) {
                wanted = part.substring(5);
            }
        }
        ByteBuffer font;
        try (RandomAccessFile file = new RandomAccessFile(fontFile, "r")) {
            font = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        } catch (IOException e) {
            cursor.addRow(new Object[]{FILE_ID, FILE_ID, 0, null, 400, 0, Columns.RESULT_CODE_FONT_UNAVAILABLE});
            return cursor;
        }
        if (wanted.trim().equalsIgnoreCase(familyName(font))) {
            ByteBuffer os2 = table(font, "OS/2");
            int weight = os2 != null ? os2.getShort(4) & 0xffff : 400;
            int italic = os2 != null ? os2.getShort(62) & 1 : 0;
            cursor.addRow(new Object[]{FILE_ID, FILE_ID, 0, null, weight, italic, Columns.RESULT_CODE_OK});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !"file".equals(path.get(0)) || !String.valueOf(FILE_ID).equals(path.get(1))) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(fontFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The sfnt table with this tag (a slice of font), or null. Font collections are not read. */
    private static ByteBuffer table(ByteBuffer font, String tag) {
        int count = font.getShort(4) & 0xffff;
        for (int i = 0; i < count; i++) {
            int entry = 12 + 16 * i;
            byte[] name = new byte[4];
            for (int b = 0; b < 4; b++) {
                name[b] = font.get(entry + b);
            }
            if (tag.equals(new String(name, StandardCharsets.US_ASCII))) {
                ByteBuffer slice = font.duplicate();
                slice.position(font.getInt(entry + 8)).limit(font.getInt(entry + 8) + font.getInt(entry + 12));
                return slice.slice();
            }
        }
        return null;
    }

    /** The family name (name id 1) of the 'name' table: Unicode or Windows records, else Mac. */
    private static String familyName(ByteBuffer font) {
        ByteBuffer names = table(font, "name");
        if (names == null) {
            return null;
        }
        String mac = null;
        int count = names.getShort(2) & 0xffff;
        int strings = names.getShort(4) & 0xffff;
        for (int i = 0; i < count; i++) {
            int record = 6 + 12 * i;
            int platform = names.getShort(record) & 0xffff;
            if ((names.getShort(record + 6) & 0xffff) != 1) {
                continue;
            }
            byte[] text = new byte[names.getShort(record + 8) & 0xffff];
            for (int b = 0; b < text.length; b++) {
                text[b] = names.get(strings + (names.getShort(record + 10) & 0xffff) + b);
            }
            if (platform == 0 || platform == 3) {
                return new String(text, StandardCharsets.UTF_16BE);
            }
            mac = new String(text, StandardCharsets.ISO_8859_1);
        }
        return mac;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
