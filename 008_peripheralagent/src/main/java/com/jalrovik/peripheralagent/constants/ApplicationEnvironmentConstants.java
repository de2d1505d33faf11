/*
 * Plain string names for the agent and its service, Windows system parts, command shells and IDE
 * executables or vendor folders, shared as constants.
 */
package com.jalrovik.peripheralagent.constants;

public interface ApplicationEnvironmentConstants {
    String PERIPHERAL_AGENT = "PeripheralAgent";
    String PERIPHERAL_AGENT_SERVICE = "PeripheralAgentService";
    String WINDOWS = "Windows";
    String SYSTEM32 = "System32";
    String COMMAND_PROMPT = "cmd.exe";
    String POWER_SHELL = "ps.exe";
    String BASH = "bash";
    String SHELL = "sh";
    String ECLIPSE = "eclipse.exe";
    String INTELLIJ = "IntelliJ";
    String JETBRAINS = "JetBrains";
    String IDEA = "idea";
}
