/*
 * Runs FontLoader against a provider installed through Robolectric's package manager, whose
 * queries log their thread. The loads cover several paths: the shared executor, the static cache
 * keyed by identifier and style, the calling thread when the timeout is -1, and a merged async
 * path whose single task delivers one result to every waiting callback through the main looper.
 * The steps share the cache and the thread log, so their order matters.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import fontprovider.FontProviderStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontLoaderTest {
    private static final String AUTHORITY = "com.example.fonts";
    private static final String PACKAGE = "com.example.fontprovider";
    private static final byte[] CERT = {1, 2, 3, 4};
    // Threads the provider answered queries on.
    private static final List<String> queryThreads = new ArrayList<>();

    /**
     * Forwards every query to FontProviderStub after noting the current thread's name, so the test
     * can tell where each load ran.
     */
    public static class RecordingProvider extends FontProviderStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queryThreads.add(Thread.currentThread().getName());
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    private static FontRequest request(String pkg, String query, byte[] cert) {
        return new FontRequest(AUTHORITY, pkg, query, Collections.singletonList(Collections.singletonList(cert)));
    }

    // Style BOLD_ITALIC: a key nothing else loads (the key leaves out the certificates).
    private static int status(Context context, FontRequest request) {
        // results.get(0) relies on the callback having been called before load returns with the
        // 5000 ms timeout.
        List<FontLoader.FontResult> results = new ArrayList<>();
        FontLoader.load(context, request, results::add, Typeface.BOLD_ITALIC, 5000);
        return results.get(0).statusCode;
    }

    @Test
    public void loadsCachesMergesAndReportsStatus() {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = RecordingProvider.class.getName();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.signatures = new Signature[]{new Signature(CERT)};
        packageInfo.providers = new ProviderInfo[]{provider};
        // The package is signed with the same bytes as CERT, so requests carrying CERT match and
        // the request carrying {9} below does not.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        Robolectric.buildContentProvider(RecordingProvider.class).create(provider);
        FontRequest dejavu = request(PACKAGE, "name=DejaVu Sans", CERT);

        // Loaded on the shared executor, cached under "identifier-style", then served from cache.
        List<FontLoader.FontResult> results = new ArrayList<>();
        Typeface typeface = FontLoader.load(context, dejavu, results::add, 0, 5000);
        assertNotNull(typeface);
        assertSame(typeface, FontLoader.typefaceCache.get(dejavu.getIdentifier() + "-0"));
        assertSame(typeface, FontLoader.load(context, dejavu, results::add, 0, 5000));
        // Only one query is recorded: the cached second load never reached the provider, and the
        // first load ran on the thread named fonts-androidx.
        assertEquals(Collections.singletonList("fonts-androidx"), queryThreads);

        // Timeout -1 loads on the calling thread.
        assertNotNull(FontLoader.load(context, dejavu, results::add, Typeface.BOLD, -1));
        // queryThreads.get(1) is this call's query. Style BOLD makes a new cache key, so the
        // provider is asked again, this time on the test thread.
        assertEquals(Thread.currentThread().getName(), queryThreads.get(1));

        // Two async requests for one key make one load; both callbacks get its result.
        List<Runnable> tasks = new ArrayList<>();
        List<FontLoader.FontResult> first = new ArrayList<>();
        List<FontLoader.FontResult> second = new ArrayList<>();
        assertNull(FontLoader.loadAsync(context, dejavu, Typeface.ITALIC, tasks::add, first::add));
        assertNull(FontLoader.loadAsync(context, dejavu, Typeface.ITALIC, tasks::add, second::add));
        // The second request for the ITALIC key joins the pending one instead of adding a task.
        assertEquals(1, tasks.size());
        tasks.get(0).run();
        // Running the task only posts the result; the callbacks fire once the main looper is
        // idled.
        assertEquals(0, first.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(first.get(0).typeface);
        assertSame(first.get(0), second.get(0));

        // A package that is not installed gives -1, a certificate mismatch gives -2, and a query
        // the provider finds no font for gives 1.
        assertEquals(-1, status(context, request("com.example.absent", "name=DejaVu Sans", CERT)));
        assertEquals(-2, status(context, request(PACKAGE, "name=DejaVu Sans", new byte[]{9})));
        assertEquals(1, status(context, request(PACKAGE, "name=No Such Font", CERT)));
    }
}
