package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostDetail;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.Wizard;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.HostSummary;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <pre>
 * WAS Host Service
 * </pre>
 *
 */
public interface HostService {

    /**
     * <pre>
     * Get host list.
     * </pre>
     *
     * @return the host list
     */
    public List<Host> getHostList() throws WasupException;

    /**
     * <pre>
     * Get host list with permission.
     * </pre>
     *
     * @return the host list with permission
     * @throws WasupException the wasup exception
     */
    List<Host> getHostListWithPermission() throws WasupException;

    /**
     * <pre>
     * Get host list with permission.
     * </pre>
     *
     * @return the host list with permission
     * @throws WasupException the wasup exception
     */
    List<Host> getHostListWithPermission(Long userId) throws WasupException;

    /**
     * <pre>
     * Get host with host id.
     * </pre>
     *
     * @param id
     *          Host id to search
     * @return the host
     */
    public Host getHost(Long id) throws WasupException;

    /**
     * <pre>
     * Set host.
     * </pre>
     *
     * @param host
     *          Host to set
     * @return the host
     */
    public Host setHost(Host host) throws WasupException;

    /**
     * <pre>
     * Get host with host id.
     * </pre>
     *
     * @param id
     *          Host id to search
     * @return the host
     */
    Host getHostWithPermission(Long id) throws WasupException;

    /**
     * <pre>
     * Get host with host name.
     * </pre>
     *
     * @param name
     *          Host name to search
     * @return the host
     */
    public Host getHost(String name) throws WasupException;

    /**
     * <pre>
     * Get host detail with host id.
     * </pre>
     *
     * @param id
     *          Host id to search
     * @return the host detail
     */
    public HostDetail getHostDetail(Long id) throws WasupException;

    /**
     * <pre>
     * Create host.
     * </pre>
     *
     * @param host
     *          Host to create
     * @return the history
     */
    public History createHost(Host host, MultipartFile uploadKeyFile) throws WasupException;

    /**
     * Unlike the overload above, this one takes the agent's IP address and a HostSummary, and it
     * returns the Host itself rather than a History record.
     */
    Host createHost(String clientIp, HostSummary hostSummary) throws WasupException;

    /**
     * <pre>
     * Update host.
     * </pre>
     *
     * @param host
     *          Host to update
     * @return the history
     */
    public History updateHost(Host host, MultipartFile uploadKeyFile) throws WasupException;

    /**
     * <pre>
     * Update host.
     * </pre>
     *
     * @param host
     *          Host to update
     * @return the history
     */
    History updateHost(Host host, MultipartFile uploadKeyFile, String password) throws WasupException;

    /**
     * <pre>
     * Install agent.
     * </pre>
     *
     * @param host
     *          the host information
     * @param isUpdate
     *          the update flag
     * @throws WasupException
     *          the wasup exception
     */
    public void agentInstall(Host host, boolean isUpdate) throws WasupException;

    /**
     * <pre>
     * Check is sudoer.
     * </pre>
     *
     * @param host
     *          the host information
     * @return the boolean
     * @throws WasupException
     *          the wasup exception
     */
    public boolean isSudoer(Host host) throws WasupException;

    /**
     * <pre>
     * Engine install.
     * </pre>
     *
     * @param engineType
     *          the engine type
     * @param host
     *          the host information
     * @param version
     *          the version
     * @param remotePath
     *          the remote path
     * @return the history
     * @throws WasupException
     *          the wasup exception
     */
    History engineInstall(EngineType engineType, Host host, String version, Engine engine, String remotePath) throws WasupException;

    /**
     * <pre>
     * Engine reinstall.
     * </pre>
     *
     * @param engineType
     *          engine type
     * @param host
     *          host information
     * @param version
     *          engine version
     * @param engine
     *          engine information
     * @param remotePath
     *          engine installation path
     * @return history
     * @throws WasupException
     *          wasup exception
     */
    History engineReinstall(EngineType engineType, Host host, String version, Engine engine, String remotePath) throws WasupException;
    /**
     * <pre>
     * Get server port list.
     * </pre>
     *
     * @param hostId
     *          host id
     * @return the server port list
     */
    List<Integer> getServerPortList(Long hostId) throws WasupException;

    /**
     * <pre>
     * Delete host.
     * </pre>
     *
     * @param id
     *          the host id
     * @return the history
     * @throws WasupException
     *          the wasup exception
     */
    History deleteHost(Long id) throws WasupException;

    /**
     * <pre>
     * Engine uninstall.
     * </pre>
     *
     * @param engineType
     *          engine type
     * @param host
     *          host information
     * @param engine
     *          engine information
     * @param sessionId
     *          web socket session id of the host's agent
     * @return history
     * @throws WasupException
     *          wasup exception
     */
    History engineUninstall(EngineType engineType, Host host, Engine engine, String sessionId) throws WasupException;

    /**
     * <pre>
     * Auto scale config.
     * </pre>
     *
     * @param host
     *            the host information
     * @return the wizard list
     * @throws WasupException
     *            the wasup exception
     */
    List<Wizard> autoScaleConfig(Host host) throws WasupException;

    /**
     * <pre>
     * Auto scale config.
     * </pre>
     *
     * @param wizards
     *            wizard list information
     * @throws WasupException
     *            the wasup exception
     */
    void autoScaleConfig(List<Wizard> wizards) throws WasupException;

    /**
     * <pre>
     * Get total cores.
     * </pre>
     *
     * @return The cpu core.
     * @throws WasupException
     *            The wasup exception
     */
    int getTotalCores() throws WasupException;

    /**
     * <pre>
     * Check directory path & permission.
     * </pre>
     *
     * @param host
     *          host information
     * @param engineDirectory
     *          engine directory path
     * @return true or false
     * @throws WasupException
     *          wasup exception
     */
    boolean checkDirectory(Host host, String engineDirectory) throws WasupException;

    /**
     * <pre>
     * Get web server & was engine using host.
     * </pre>
     *
     * @param hostId
     *          host id
     * @return hosts engines (Web Server & WAS Engine)
     * @throws WasupException
     *          wasup exception
     */
    HostsEngines getHostsEngines(Long hostId) throws WasupException;

    /**
     * Starts the agent on the host. The username and password are passed next to the Host, not
     * read from it.
     */
    WasupMessage hostAgentStart(Host host, String password, String username) throws WasupException;

    /**
     * Kills the agent with explicit credentials, the same way as hostAgentStart.
     */
    WasupMessage hostAgentKill(Host host, String password, String username) throws WasupException;

    /**
     * Restarts the agent with explicit credentials, the same way as hostAgentStart.
     */
    WasupMessage hostAgentRestart(Host host, String password, String username) throws WasupException;

    /**
     * Shuts the agent down with explicit credentials, the same way as hostAgentStart.
     */
    WasupMessage hostAgentShutdown(Host host, String password, String username) throws WasupException;

    /**
     * Host-only form. The next overload takes a password as well.
     */
    WasupMessage wasupAgentStart(Host host) throws WasupException;

    /**
     * Same as the Host-only start, but the caller supplies the password.
     */
    WasupMessage wasupAgentStart(Host host, String password) throws WasupException;

    /**
     * Host-only form. The next overload takes a password as well.
     */
    WasupMessage wasupAgentKill(Host host) throws WasupException;

    /**
     * Same as the Host-only kill, but the caller supplies the password.
     */
    WasupMessage wasupAgentKill(Host host, String password) throws WasupException;

    /**
     * Restart and shutdown exist only in the Host-only form.
     */
    WasupMessage wasupAgentRestart(Host host) throws WasupException;

    WasupMessage wasupAgentShutdown(Host host) throws WasupException;

    /**
     * This is the only method in this interface that declares no WasupException. The API host
     * comes in as a separate string.
     */
    WasupMessage syncAllConfigFiles(Host host, String apiHost);

}
