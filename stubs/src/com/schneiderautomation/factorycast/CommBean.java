package com.schneiderautomation.factorycast;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.factorycast.comm.Util;
import com.schneiderautomation.factorycast.comm.UtilInterface;
import com.schneiderautomation.namespace.NameSpace;
import com.schneiderautomation.vars.VarInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;

/**
 * Replacement for the comm library's bean. It talks to the module over HTTP: /symbols gives the
 * module's symbols, /read?KEY and /write?KEY=VALUE its PLC memory, where a value is kept raw by
 * address (by name for an unlocated symbol) and formatted here.
 */
public class CommBean {

    private static final String[] PREFIX = {"", "", "", "16#", "2#", "", "", "T#", "D#"};

    private String m_host;
    private NameSpace m_names = new NameSpace();
    private boolean m_dataDictionary;
    private boolean m_debugMode;
    private Util m_util = new Util();

    /* Fetches the module's symbols; fails when no module answers on host */
    public void connect(String host, boolean withSymbols) throws IOException {
        String symbols = get(host, "/symbols");
        m_host = host;
        m_names = new NameSpace();
        for (String line : symbols.split("\n")) {
            String[] fields = line.split(";", -1);
            if (fields.length == 6) {
                m_names.put(fields[0], new VarInfo(fields));
            }
        }
        m_dataDictionary = symbols.contains("dataDictionary=true");
        m_debugMode = symbols.contains("debugMode=true");
    }

    public void disconnect() {
        m_host = null;
    }

    /* The module's server switches stand on the bean itself */
    public CommBean getServer() {
        return this;
    }

    public boolean isDataDictionaryEnabled() {
        return m_dataDictionary;
    }

    public boolean isDebugModeEnabled() {
        return m_debugMode;
    }

    public UtilInterface getUtil() {
        return m_util;
    }

    public NameSpace getVarLookup() {
        return m_names;
    }

    /* Reads a symbol or address: {value in the format fmt, module status} */
    public String[] read(String var, short type, short fmt) throws IOException {
        String[] answer = get(m_host, "/read?" + key(var)).split("\n");
        answer[0] = format(answer[0], type, fmt);
        return answer;
    }

    public void write(String var, short type, short fmt, String value) throws IOException {
        get(m_host, "/write?" + key(var) + "=" + URLEncoder.encode(parse(value, type, fmt), "UTF-8"));
    }

    private String key(String var) throws IOException {
        VarInfo info = m_names.get(var);
        String key = info == null ? m_util.normalizeAddress(var) :
                     info.getSymbolType() == 1 ? info.getAddress() : var;
        if (key == null) {
            throw new IOException("Invalid address " + var);
        }
        return URLEncoder.encode(key, "UTF-8");
    }

    private static String get(String host, String path) throws IOException {
        try (InputStream in = new URL("http://" + host + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String format(String raw, short type, short fmt) {
        if (type == 8 || type == 9 || fmt < 2 || fmt == 5) {
            return raw;
        }
        long value = Long.parseLong(raw);
        if (fmt == 6) {
            String ascii = "";
            for (; value != 0; value >>>= 8) {
                ascii = (char) (value & 0xFF) + ascii;
            }
            return ascii;
        }
        if (fmt == 8) {
            return PREFIX[fmt] + LocalDate.ofEpochDay(value);
        }
        int radix = radix(fmt);
        if (radix != 10 && value < 0) {
            // two's complement in the type's width
            value &= -1L >>> (64 - 16 * DT.getNumRefs(type));
        }
        return PREFIX[fmt] + Long.toString(value, radix).toUpperCase() + (fmt == 7 ? "MS" : "");
    }

    private static String parse(String text, short type, short fmt) {
        if (type == 9) {
            return text;
        }
        if (type == 8 || fmt == 5) {
            return Double.valueOf(text).toString();
        }
        if (fmt == 6) {
            long value = 0;
            for (char c : text.toCharArray()) {
                value = value << 8 | c;
            }
            return "" + value;
        }
        String digits = text.trim().toUpperCase().replace(PREFIX[fmt], "");
        if (fmt == 8) {
            return "" + LocalDate.parse(digits).toEpochDay();
        }
        if (fmt == 7) {
            digits = digits.replace("MS", "");
        }
        return "" + Long.parseLong(digits, radix(fmt));
    }

    /* HEX and BIN, else decimal */
    private static int radix(short fmt) {
        return fmt == 3 ? 16 : fmt == 4 ? 2 : 10;
    }
}
