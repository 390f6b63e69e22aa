package com.jalsalix.aussomserver.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * Configuration for the administration server.
 */
public class AdminServerConfig {
    private boolean enabled = false;
    private String name = "Administration Server";
    private String host = "127.0.0.1";
    private int port = 8091;
    private String webhookScript = "";

    /**
     * Starts empty, so until clients are loaded every key lookup returns null.
     */
    private List<AdminServerClient> clients = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getWebhookScript() {
        return webhookScript;
    }

    public void setWebhookScript(String webhookScript) {
        this.webhookScript = webhookScript;
    }

    public List<AdminServerClient> getClients() {
        return clients;
    }

    public void setClients(List<AdminServerClient> clients) {
        this.clients = clients;
    }

    /**
     * A linear search that returns the first client whose key equals the given one, so with
     * duplicate keys the earlier client wins. A null or empty key returns null before the loop, so
     * a client whose apiKey is empty can never be matched.
     */
    public AdminServerClient findClientByApiKey(String key) {
        if (key == null || key.isEmpty())
            return null;
        for (AdminServerClient c : clients) {
            if (key.equals(c.getApiKey()))
                return c;
        }
        return null;
    }

    /**
     * A null map leaves every default in place; a map without 'server' throws
     * ConfigurationException.
     */
    public void load(Map<String, Object> admin) throws Exception {
        if (admin == null)
            return;

        if (admin.containsKey("server")) {
            Map<String, Object> server = (Map<String, Object>)admin.get("server");
            loadServer(server);
        } else {
            throw new ConfigurationException("Error processing admin config, no 'server' section defined.");
        }
    }

    private void loadServer(Map<String, Object> server) throws Exception {
        // Each key that is absent keeps the current field value. The casts unbox the parsed
        // values, so a value of the wrong type, such as a port written as a string, throws
        // ClassCastException.
        this.enabled = (boolean)server.getOrDefault("enabled", this.enabled);
        this.name = (String)server.getOrDefault("name", this.name);
        this.host = (String)server.getOrDefault("host", this.host);
        this.port = (int)server.getOrDefault("port", this.port);
        this.webhookScript = (String)server.getOrDefault("webhookScript", this.webhookScript);

        if (server.containsKey("clients")) {
            List<Object> clientList = (List<Object>)server.get("clients");
            if (clientList != null)
                this.loadClients(clientList);
        }
    }

    private void loadClients(List<Object> clientList) throws Exception {
        // Clearing first makes a reload replace the list instead of appending to it.
        this.clients.clear();

        for (Object clientObj : clientList) {
            Map<String, Object> clientMap = (Map<String, Object>)clientObj;
            AdminServerClient client = new AdminServerClient();

            // Fields are checked in the order name, description, apiKey, permissions, and the
            // first missing one throws; clients read before that point remain in the list. Only
            // allowedIps is optional, defaulting to an empty string.
            if (clientMap.containsKey("name")) {
                client.setName((String)clientMap.get("name"));

                if (clientMap.containsKey("description")) {
                    client.setDescription((String)clientMap.get("description"));

                    if (clientMap.containsKey("apiKey")) {
                        client.setApiKey((String)clientMap.get("apiKey"));

                        if (clientMap.containsKey("permissions")) {
                            client.setPermissions((String)clientMap.get("permissions"));
                            client.setAllowedIps((String)clientMap.getOrDefault("allowedIps", ""));

                            this.clients.add(client);
                        } else {
                            throw new ConfigurationException("Error processing admin config, client '" + client.getName() + "' has no 'permissions'.");
                        }
                    } else {
                        throw new ConfigurationException("Error processing admin config, client '" + client.getName() + "' has no 'apiKey'.");
                    }
                } else {
                    throw new ConfigurationException("Error processing admin config, client '" + client.getName() + "' has no 'description'.");
                }
            } else {
                throw new ConfigurationException("Error processing admin config, client defined which has no 'name'.");
            }
        }
    }
}
