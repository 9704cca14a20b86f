package com.sap.smp.client.odata.offline.common;

/**
 * A request whose results the store downloads: its name, URL relative to the service root, and
 * whether the media streams of its entities are downloaded too.
 */
public class DefiningRequest {

    private final String name;
    private final String url;
    private final boolean retrieveStreams;

    public DefiningRequest(String name, String url, boolean retrieveStreams) {
        this.name = name;
        this.url = url;
        this.retrieveStreams = retrieveStreams;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return url;
    }

    public boolean getRetrieveStreams() {
        return retrieveStreams;
    }

    @Override
    public int hashCode() {
        return (name + "\n" + url).hashCode() * 31 + (retrieveStreams ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DefiningRequest)) {
            return false;
        }
        DefiningRequest other = (DefiningRequest) obj;
        return name.equals(other.name) && url.equals(other.url) && retrieveStreams == other.retrieveStreams;
    }
}
