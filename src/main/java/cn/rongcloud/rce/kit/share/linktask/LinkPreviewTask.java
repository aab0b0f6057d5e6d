/*
 * Fetches a web page and turns its HTML into a Link preview. start validates the URL, issues a GET
 * through HttpClient and, on a successful body, calls parse. Every outcome is posted to the main
 * looper through mainHandler, so callbacks may touch views. parse scans meta tags with regexes and
 * falls back to the title element and the first img tag. It then resolves the image against the
 * page URL and decodes HTML entities in the text.
 */
package cn.rongcloud.rce.kit.share.linktask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import cn.rongcloud.rce.kit.share.model.Link;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 取回网页，从 og:title / og:description / og:image（或 title、description 元信息和第一张图片）
 * 生成链接预览。结果在主线程回调。
 */
public class LinkPreviewTask {
    /**
     * Matches whole meta tags only; the attributes are pulled out afterwards by attribute.
     */
    private static final Pattern META_PATTERN = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets a title span line breaks, and the lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures the quoted src of an img tag; unquoted src values are not matched.
     */
    private static final Pattern IMG_PATTERN = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final Context context;
    private final String url;
    private final Callback callback;
    /**
     * Bound to the main looper so that okhttp's background callback threads never call the
     * Callback directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LinkPreviewTask(Context context, String url, Callback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    public void start() {
        final URL pageUrl;
        try {
            // An empty url goes through the same malformed path, so the caller hears
            // onMalformedUrl rather than a network failure.
            if (TextUtils.isEmpty(url)) {
                throw new MalformedURLException("empty url");
            }
            pageUrl = new URL(url);
        } catch (MalformedURLException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMalformedUrl();
                }
            });
            return;
        }
        HttpClient.getInstance().get(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body counts as failure. The response is closed
                // here because body.string(), which would close it, is never reached.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    postFailed();
                    return;
                }
                final String html;
                try {
                    html = body.string();
                } catch (IOException e) {
                    postFailed();
                    return;
                }
                // Parsing runs on okhttp's callback thread, and only the finished Link is posted
                // to the main thread.
                final Link link = parse(pageUrl, html);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(link);
                    }
                });
            }
        });
    }

    private void postFailed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed();
            }
        });
    }

    static Link parse(URL pageUrl, String html) {
        String title = null;
        String description = null;
        String image = null;
        Matcher meta = META_PATTERN.matcher(html);
        while (meta.find()) {
            String tag = meta.group();
            String key = attribute(tag, "property");
            // property is preferred over name, so a tag that has both is keyed by property.
            if (key == null) {
                key = attribute(tag, "name");
            }
            String content = attribute(tag, "content");
            if (key == null || content == null) {
                continue;
            }
            key = key.toLowerCase();
            // Each field keeps its first value and later duplicate tags are ignored.
            // og:description and description fill the same slot, whichever appears first.
            if (key.equals("og:title") && title == null) {
                title = content;
            } else if ((key.equals("og:description") || key.equals("description")) && description == null) {
                description = content;
            } else if (key.equals("og:image") && image == null) {
                image = content;
            }
        }
        if (title == null) {
            Matcher m = TITLE_PATTERN.matcher(html);
            if (m.find()) {
                // Used only when no og:title was found, and trimmed of surrounding whitespace.
                title = m.group(1).trim();
            }
        }
        if (image == null) {
            Matcher m = IMG_PATTERN.matcher(html);
            if (m.find()) {
                image = m.group(1);
            }
        }
        if (image != null) {
            try {
                // Resolves relative paths against the page. For example, a src of img/a.png on a
                // page at /p/q becomes /p/img/a.png on the same host, while an absolute URL is
                // kept as is.
                image = new URL(pageUrl, image).toString();
            } catch (MalformedURLException ignored) {
                // An image URL that cannot be resolved is dropped rather than failing the whole
                // preview.
                image = null;
            }
        }
        return new Link(pageUrl.toString(), unescape(title), unescape(description), image);
    }

    private static String attribute(String tag, String name) {
        // The leading \s requires whitespace before the attribute name, so a search for name does
        // not match inside data-name. The pattern is compiled on every call, with name inserted
        // into it as is.
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static String unescape(String text) {
        // Html.fromHtml decodes entities such as &amp; and strips tags. Null stays null, so absent
        // fields stay absent.
        return text == null ? null : Html.fromHtml(text).toString();
    }
}
