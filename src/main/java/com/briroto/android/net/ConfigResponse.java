/*
 * Reads a configuration reply as a stream of JSON events: key records the current name,
 * startObject picks a section at stage 4, value stores fields chosen by stage and name, and
 * endObject clears the section. Banner text lands in banner, log levels and a url in fLevel,
 * dLevel and url, and a rate in rate. A "urls" object at stage 3 is handed to a tree builder
 * pushed onto the parser. Its collected entries become paramsMap once a stage 2 object closes.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonTreeBuilder;
import com.briroto.android.json.JsonValueReader;

/**
 * @exclude
 */
class ConfigResponse extends ApiResponse {

    public NotificationData banner;
    /**
     * Set only by a title or body value; close_text, action_text and action_url fill the banner
     * without turning this on.
     */
    public boolean bannerVisible;
    public long fLevel;
    public long dLevel;
    public String url;
    public long rate;
    public String context;
    public ValueMap paramsMap;
    private JsonTreeBuilder urlsParser;
    /**
     * Section of the current stage 4 object: 1 for "logging", 2 for "params", 3 for "lhg". Every
     * endObject resets it to 0, and value reads it only for 1 and 2.
     */
    public int section;

    public static final int STAGE_MAIN = 1;
    public static final int STAGE_CONTEXT = 2;
    public static final int STAGE_SETTINGS = 3;

    public ConfigResponse(JsonBuildState parser) {
        this.parser = parser;
        banner = new NotificationData();
        bannerVisible = false;
        fLevel = 0;
        dLevel = 0;
        rate = 0;
        section = 0;
    }

    @Override public boolean key(int stage, String value) {
        currentName = value;
        if (STAGE_SETTINGS == stage && currentName.equals("urls")) {
            // The builder takes over the events for the "urls" value, and endObject reads its tree
            // back.
            urlsParser = new JsonTreeBuilder(parser, stage);
            parser.pushHandler(urlsParser);
        }
        return true;
    }

    @Override public boolean startObject(int stage) {
        if (4 == stage) {
            if (currentName.equals("logging")) {
                section = 1;
            } else if (currentName.equals("params")) {
                section = 2;
            } else if (currentName.equals("lhg")) {
                section = 3;
            }
        }
        return true;
    }

    /**
     * Stage selects which names are read, and the same name under another stage is ignored:
     * "result" only counts at stage 1, and "time" only at stage 2.
     */
    @Override public boolean value(int stage, JsonValueReader value) {
        switch (stage) {
            case 1:
                if (currentName.equals("result")) {
                    result = value.getString(true);
                }
                break;

            case 2:
                if (currentName.equals("context")) {
                    context = value.getString(true);
                } else if (currentName.equals("time")) {
                    time = value.getLong();
                } else if (currentName.equals("error")) {
                    error = value.getString(true);
                } else if (currentName.equals("error_detail")) {
                    errorDetail = value.getString(true);
                }
                break;

            case STAGE_SETTINGS:
                if (currentName.equals("title")) {
                    banner.setTitle(value.getString(false));
                    bannerVisible = true;
                } else if (currentName.equals("body")) {
                    banner.setBody(value.getString(false));
                    bannerVisible = true;
                } else if (currentName.equals("close_text")) {
                    banner.setUrl(value.getString(false));
                } else if (currentName.equals("action_text")) {
                    banner.setClientKey(value.getString(false));
                } else if (currentName.equals("action_url")) {
                    banner.setToken(value.getString(false));
                }
                break;

            case 4:
                // Stage 4 values count only inside a section opened by startObject and before the
                // next endObject, so "get_rate" outside "params" leaves rate at 0.
                if (1 == section) {
                    if (currentName.equals("f_level")) {
                        fLevel = MotdTask.parseLogLevel(value.parseString(true));
                    } else if (currentName.equals("d_level")) {
                        dLevel = MotdTask.parseLogLevel(value.parseString(true));
                    } else if (currentName.equals("url")) {
                        url = value.getString(false);
                    }
                } else if (2 == section) {
                    if (currentName.equals("get_rate")) {
                        rate = value.getLong();
                    }
                }
                break;
        }
        return true;
    }

    @Override public boolean endObject(int stage) {
        // Any closing object ends the section, so later stage 4 values are skipped until another
        // named object opens.
        section = 0;
        if (STAGE_CONTEXT == stage &&  null != urlsParser) {
            // Each entry read from the "urls" tree becomes a key mapped to 0L; with two entries,
            // paramsMap gets both names, each set to 0.
            paramsMap = new JsonValue(2);
            // Collect the keys read under "urls"
            ValueMap values = urlsParser.getRoot();
            for (int i = 0, count = values.size(); i < count; ++i) {
                String name = values.getString(i);
                paramsMap.put(name, 0L);
            }
        }
        return true;
    }
}
