/*
 * One resolved local-network service: its name, type, host, port and TXT attributes. Two
 * records are equal when all five are, which lets NsdServiceDiscovery skip repeats. toJson gives
 * the form BonjourScanner reports.
 */
package talvitix.juicyscore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Objects;

public class ServiceRecord {

    private final String name;
    private final String type;
    private final String host;
    private final String port;
    private final Map<String, String> attributes;

    public ServiceRecord(String name, String type, String host, String port, Map<String, String> attributes) {
        this.name = name;
        this.type = type;
        this.host = host;
        this.port = port;
        this.attributes = attributes;
    }

    /**
     * Keys are name, type, host, port and attributes (an object of the TXT values). A null
     * field is written as JSON null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name == null ? JSONObject.NULL : name);
        json.put("type", type == null ? JSONObject.NULL : type);
        json.put("host", host == null ? JSONObject.NULL : host);
        json.put("port", port == null ? JSONObject.NULL : port);
        json.put("attributes", attributes == null ? JSONObject.NULL : new JSONObject(attributes));
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceRecord)) return false;
        ServiceRecord other = (ServiceRecord) o;
        return Objects.equals(name, other.name)
                && Objects.equals(type, other.type)
                && Objects.equals(host, other.host)
                && Objects.equals(port, other.port)
                && Objects.equals(attributes, other.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, host, port, attributes);
    }
}
