/*
 * Each endpoint has two paths: Transport posts to the plain path and SignedTransport to the agent
 * path.
 */
package com.welnotix.cert.tmc;

public enum TmcEndpoint {

  GET_FN_STATUS_2("GetFnStatus2", "AgentGetFnStatus2"),
  APPLY_CERT("ApplyCert", "AgentApplyCert"),
  RENEW_CERT("ReNewCert", "AgentReNewCert"),
  REPORT_CERT("CertInstallComplete", "AgentCertInstallComplete"),
  QUERY_CERT("QueryCert", "AgentQueryCert");

  private String path;
  private String agentPath;

  private TmcEndpoint(String path, String agentPath) {
    this.path = path;
    this.agentPath = agentPath;
  }

  public String getPath() {
    return this.path;
  }

  public String getAgentPath() {
    return this.agentPath;
  }
}
