/*
 * Loads downloadable fonts through FontsContractCompat and keeps the built typefaces in a shared
 * cache keyed by request identifier and style. load serves a cache hit at once. On a miss it
 * fetches on the calling thread when timeout is -1, or on the shared executor with a bounded wait.
 * loadAsync returns a cached typeface or null and delivers every outcome through the callback;
 * concurrent requests for the same key are merged so only the first starts a fetch. Both paths end
 * in loadFontSync, which turns the provider's answer into a FontResult and fills the cache on
 * success.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

class FontLoader {
    /**
     * Holds up to 16 typefaces, since LruCache counts each entry as one by default.
     */
    static final LruCache<String, Typeface> typefaceCache;
    /**
     * Maps a key to the consumers waiting on an asynchronous fetch in flight; a key is present
     * only while its fetch runs, and the map is read and written under lock.
     */
    static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests;
    static final Object lock;
    private static final ExecutorService executor;

    /**
     * Outcome of one load: either a typeface with RESULT_OK, or a null typeface with the failure
     * code.
     */
    static final class FontResult {
        final Typeface typeface;
        final int statusCode;

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return statusCode == FontRequestCallback.RESULT_OK;
        }

        FontResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = FontRequestCallback.RESULT_OK;
        }
    }

    static {
        typefaceCache = new LruCache<>(16);
        executor = FontExecutors.createExecutor("fonts-androidx", 10, 10000);
        lock = new Object();
        pendingRequests = new SimpleArrayMap<>();
    }

    /**
     * For example identifier "abc" with style 1 gives "abc-1", so the same font in another style
     * is cached and fetched separately.
     */
    private static String createKey(FontRequest fontRequest, int style) {
        return fontRequest.getIdentifier() + "-" + style;
    }

    @SuppressLint("WrongConstant")
    private static int resultCodeOf(FontsContractCompat.FontFamilyResult queryResult) {
        // Wrong certificates keep their reason, and any other failed status is a load error. A
        // null or empty font list means the font was not found. The first font with a failed code
        // returns that code, with negatives folded to a load error. Otherwise the result is OK.
        int code = FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        if (queryResult.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            if (queryResult.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES) {
                return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
            }
            return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
        }
        FontsContractCompat.FontInfo[] fonts = queryResult.getFonts();
        if (fonts != null && fonts.length != 0) {
            code = FontRequestCallback.RESULT_OK;
            for (FontsContractCompat.FontInfo fontInfo : fonts) {
                int resultCode = fontInfo.getResultCode();
                if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                    // For example a font code of -3 becomes FAIL_REASON_FONT_LOAD_ERROR, while a
                    // positive code such as 2 is returned unchanged.
                    return resultCode < 0 ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : resultCode;
                }
            }
        }
        return code;
    }

    /**
     * Runs the whole fetch on the calling thread. The cache is checked again because another
     * request may have filled it after the caller's own check. Only successes are cached, so a
     * failed key is fetched afresh next time.
     */
    static FontResult loadFontSync(String key, Context context, FontRequest request, int style) {
        Typeface cached = typefaceCache.get(key);
        FontsContractCompat.FontFamilyResult queryResult;
        if (cached != null) {
            return new FontResult(cached);
        }
        try {
            // No cancellation signal is passed, so the fetch cannot be cancelled once started; a
            // missing provider package surfaces as NameNotFoundException.
            queryResult = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        int resultCode = resultCodeOf(queryResult);
        if (resultCode != FontRequestCallback.RESULT_OK) {
            return new FontResult(resultCode);
        }
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, queryResult.getFonts(), style);
        if (typeface != null) {
            typefaceCache.put(key, typeface);
            return new FontResult(typeface);
        }
        // The provider answered but no typeface could be built from its fonts.
        return new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }

    /**
     * On a cache hit it calls back synchronously and returns the typeface; otherwise it returns
     * null and the result reaches callback later. A null executor falls back to the shared font
     * executor.
     */
    static Typeface loadAsync(Context context, FontRequest request, int style, Executor executor, FontCallback callback) {
        String key = createKey(request, style);
        Typeface cached = FontLoader.typefaceCache.get(key);
        if (cached != null) {
            callback.onResult(new FontResult(cached));
            return cached;
        }
        Consumer<FontResult> waitForLoader = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                callback.onResult(result);
            }
        };
        // The first request for a key registers its list before scheduling the fetch. A later
        // request for the same key finds that list and only joins it, so one fetch answers every
        // caller.
        synchronized (FontLoader.lock) {
            ArrayList<Consumer<FontResult>> callbacks = FontLoader.pendingRequests.get(key);
            if (callbacks != null) {
                callbacks.add(waitForLoader);
                return null;
            }
            ArrayList<Consumer<FontResult>> newCallbacks = new ArrayList<>();
            newCallbacks.add(waitForLoader);
            FontLoader.pendingRequests.put(key, newCallbacks);
        }
        Callable<FontResult> loader = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return FontLoader.loadFontSync(key, context, request, style);
            }
        };
        FontExecutors.executeAsync(executor == null ? FontLoader.executor : executor, loader, new Consumer<FontResult>() {
            @Override
            public void accept(final FontResult result) {
                ArrayList<Consumer<FontResult>> callbacks;
                int i = 0;
                // The list is removed under lock but run outside it. A request arriving after
                // removal therefore starts a fresh fetch, which finds the cached typeface if this
                // one succeeded, instead of joining a list already being drained.
                synchronized (FontLoader.lock) {
                    callbacks = FontLoader.pendingRequests.get(key);
                    if (callbacks == null) {
                        return;
                    }
                    FontLoader.pendingRequests.remove(key);
                }
                while (i < callbacks.size()) {
                    callbacks.get(i).accept(result);
                    i++;
                }
            }
        });
        return null;
    }

    /**
     * A timeout of -1 fetches on the calling thread with no limit; any other value runs the fetch
     * on the shared executor and waits through executeSync with that timeout. Every path calls
     * callback before returning.
     */
    static Typeface load(Context context, final FontRequest request, final FontCallback callback, final int style, final int timeout) {
        String key = createKey(request, style);
        Typeface cached = FontLoader.typefaceCache.get(key);
        if (cached != null) {
            callback.onResult(new FontResult(cached));
            return cached;
        } else if (timeout == -1) {
            FontResult result = FontLoader.loadFontSync(key, context, request, style);
            callback.onResult(result);
            return result.typeface;
        } else {
            Callable<FontResult> loader = new Callable<FontResult>() {
                @Override
                public FontResult call() {
                    return FontLoader.loadFontSync(key, context, request, style);
                }
            };
            try {
                FontResult result = FontExecutors.executeSync(FontLoader.executor, loader, timeout);
                callback.onResult(result);
                return result.typeface;
            } catch (InterruptedException e) {
                // An interrupted wait is reported as a load error.
                callback.onResult(new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
                return null;
            }
        }
    }

}
