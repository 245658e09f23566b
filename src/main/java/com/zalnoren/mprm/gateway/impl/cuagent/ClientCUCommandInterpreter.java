/*
 * Exposes control-unit operations as an OSGi CommandInterpreter service. A constructor registers
 * the instance, executeCommand routes each command to a ControlUnitAdmin by its action id, and
 * down withdraws the service. The instance is backed by either an Agent or a ManagementAgent, and
 * a null agent field is what sends logging and the admin lookup through the ManagementAgent.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.data.clientcu.ClientCUCommand;
import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.cu.ControlUnitAdmin;

public class ClientCUCommandInterpreter implements CommandInterpreter
{
  public final static String CAT = Debug.CAT + ".COMMAND_INTERPRETER";

  
  private final ServiceRegistration reg;
  private final Agent agent;
  private ManagementAgent managementAgent;
  
  
  public ClientCUCommandInterpreter(Agent agent)
  {
    this.agent = agent;
    Dictionary regProps = new Hashtable(1, 2);
    regProps.put("mprm.command.type", "osgidm.clientcu.command");
    // Registration happens inside the constructor, so each instance is a live service from
    // creation until down is called.
    reg = agent.getBC().registerService(CommandInterpreter.class.getName(), this, regProps);
  }
  
  public ClientCUCommandInterpreter(ManagementAgent managementAgent)
  {
    this.agent = null;
    this.managementAgent = managementAgent;
    Dictionary regProps = new Hashtable(1, 2);
    regProps.put("mprm.command.type", "osgidm.clientcu.command");
    reg = managementAgent.getBundleContext().registerService(CommandInterpreter.class.getName(), this, regProps);
  }
  
  
  void down()
  {
    if (reg != null)
      reg.unregister();
  }
  
  public Object executeCommand(Command command, Packet responsePacket) throws Exception
  {
    if (agent == null) managementAgent.dump("Execute command: " + command); else agent.debug(CAT, "Execute command: " + command);
    ControlUnitAdmin cuAdmin = agent == null ? managementAgent.cuAdmin() : agent.getCUAdmin();
    // Any command of another type fails here with a ClassCastException.
    ClientCUCommand c = (ClientCUCommand) command;
    String actionId = c.getActionId();
    // Dispatch is by prefix: "$create." creates a unit and passes the whole action id along,
    // "$destroy" removes the addressed unit and answers null, and any other id is invoked as an
    // action on that unit.
    if (actionId.startsWith("$create."))
      return cuAdmin.createControlUnit(c.getCuType(), actionId, c.getActionArgs());
    else
      if (actionId.startsWith("$destroy"))
      {
        cuAdmin.destroyControlUnit(c.getCuType(), c.getCuId());
        return null;
      }
      else
        return cuAdmin.invokeAction(c.getCuType(), c.getCuId(), actionId, c.getActionArgs());
  }
}
