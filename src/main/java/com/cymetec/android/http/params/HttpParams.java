/*
 * Holds request parameters in two key-sorted maps, one for text values and one for files. It
 * renders them either as a URL query string or as a RequestParams for the async HTTP client. Text
 * keys map to HttpValues, so one key can carry several values.
 */
package com.cymetec.android.http.params;

import com.loopj.android.http.RequestParams;
import com.cymetec.android.http.util.EncodeUtil;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;

public class HttpParams {
    private TreeMap<String, HttpValues> mParams;
    private TreeMap<String, File> mFileParams;

    public HttpParams() {
        mParams = new TreeMap<String, HttpValues>();
        mFileParams = new TreeMap<String, File>();
    }

    /**
     * The first value put for a key wins, and a later put with the same key is ignored, so to
     * replace a value call remove first.
     */
    public void put(String key, HttpValues value) {
        if (!mParams.containsKey(key)) {
            mParams.put(key, value);
        }
    }

    public void put(String key, File value) {
        if (!mFileParams.containsKey(key)) {
            mFileParams.put(key, value);
        }
    }

    /**
     * Removes only a text parameter; files stay in their own map.
     */
    public void remove(String key) {
        mParams.remove(key);
    }

    public HttpValues get(String key) {
        return mParams.containsKey(key) ? mParams.get(key) : null;
    }

    public File getFile(String key) {
        return mFileParams.containsKey(key) ? mFileParams.get(key) : null;
    }

    public boolean containsKey(String key) {
        return mParams.containsKey(key) || mFileParams.containsKey(key);
    }

    /**
     * Keys come out in sorted order and are not encoded, while each value is. For {a: [x, y], b:
     * empty} the result is a=x&a=y&b=, and a null or empty HttpValues still yields key=.
     */
    public String getQueryString() {
        if (mParams.size() == 0) {
            return "";
        }
        StringBuffer q = new StringBuffer();
        int i = 0, size = mParams.size();
        for (String key : mParams.keySet()) {
            HttpValues values = mParams.get(key);
            if (values != null) {
                if (!values.isEmpty()) {
                    Iterator<String> valIter = values.getAll().iterator();
                    while (valIter.hasNext()) {
                        q.append(key + "=" + EncodeUtil.encode(valIter.next()));
                        if (valIter.hasNext()) {
                            q.append("&");
                        }
                    }
                } else {
                    q.append(key + "=");
                }
            } else {
                q.append(key + "=");
            }
            // Adds the separator between keys and skips it after the last key counted by size.
            if (i != size - 1) {
                q.append("&");
            }
            i++;
        }
        return q.toString();
    }

    public RequestParams toRequestParam() {
        RequestParams params = new RequestParams();
        for (String key : mParams.keySet()) {
            HttpValues values = mParams.get(key);
            if (values != null && !values.isEmpty()) {
                for (String val : values.getAll()) {
                    params.add(key, val);
                }
            } else {
                params.add(key, "");
            }
        }
        // Files are added after all text values; if attaching one throws, that file is left out
        // without any report.
        for (String key : mFileParams.keySet()) {
            try {
                params.put(key, mFileParams.get(key));
            }catch (Exception e){}
        }
        return params;
    }
}
