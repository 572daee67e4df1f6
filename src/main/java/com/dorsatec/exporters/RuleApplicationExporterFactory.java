/*
 * Wraps rule applications for the exporter framework, converting the node reference between its
 * stored form and a node path. The stored node is either "*" or a node id written as a decimal
 * string; setNode turns a path into that id and getNode turns it back into the node's full path.
 * Other properties are passed straight through, and save upserts the application, so an
 * application whose id is already stored is updated rather than duplicated.
 */
package com.dorsatec.exporters;

import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;

import java.util.List;
import java.util.Map;

@ExporterFor(RuleApplication.class)
public class RuleApplicationExporterFactory extends ExporterFactory<RuleApplication, RuleApplicationExporterFactory.RuleApplicationWrapper>
{

  @Override
  public RuleApplicationWrapper wrapEntity(RuleApplication app)
  {
    return new RuleApplicationWrapper(app);
  }

  @Override
  public RuleApplicationWrapper createEmptyWrapper()
  {
    return new RuleApplicationWrapper();
  }

  public static class RuleApplicationWrapper implements EntityWrapper
  {

    /**
     * Public, so code holding the wrapper can reach the wrapped application directly as well as
     * through the accessors.
     */
    public RuleApplication ruleApp;

    public RuleApplicationWrapper()
    {
      this.ruleApp = new RuleApplication();
    }

    public RuleApplicationWrapper(RuleApplication ruleApplication)
    {
      this.ruleApp = ruleApplication;
    }

    @Override
    public Class getTag()
    {
      return RuleApplication.class;
    }

    @Override
    public List<Object> save()
    {
      DaoManager daos = Kernel.get(DaoManager.class);
      DAO<RuleApplication> dao = (DAO<RuleApplication>) daos.getDao(RuleApplication.class);
      // Upsert relies on the rule application id, which setId can set from imported data.
      return Utils.toList(dao.upsert(ruleApp));
    }

    public int getId()
    {
      return ruleApp.getRuleApplicationId();
    }

    public void setId(int ruleApplicationId)
    {
      ruleApp.setRuleApplicationId(ruleApplicationId);
    }

    public void setNode(String ruleApplicationNode)
    {
      // "*" is kept literally and never looked up as a path.
      if (ruleApplicationNode.equals("*"))
      {
        ruleApp.setNode(ruleApplicationNode);
      }
      else
      {
        // get node by path and set nodeId
        DbManager db = Kernel.get(DbManager.class);
        Node node = db.resolve(Node.class, ruleApplicationNode);
        // Stores the id in base 10; for a node with id 17 the stored value is "17", which getNode
        // parses back with Integer.parseInt.
        ruleApp.setNode(Integer.toString(node.getNodeId(), 10));
      }
    }

    public String getNode()
    {
      String s = ruleApp.getNode();
      // Any value other than "*" is expected to be a numeric id, because it is parsed and loaded
      // as a node.
      if (!s.equals("*"))
      {
        // get node by id and return its full path
        DbManager db = Kernel.get(DbManager.class);
        Node n = db.load(Node.class, Integer.parseInt(s));
        s = n.getFullPath();
      }
      return s;
    }
    
    public void setRule(String ruleName)
    {
    	ruleApp.setRule(ruleName);
    }
    
    public Map<String, String> getProperties()
    {
    	return ruleApp.getProperties();
    }
    
    public void setProperties(Map<String, String> props)
    {
    	ruleApp.setProperties(props);
    }
 
    public String getRule()
    {
    	return ruleApp.getRule();
    }
    
    public String getEvents()
    {
    	return ruleApp.getEvents();
    }
    
    public void setEvents(String events)
    {
    	ruleApp.setEvents(events);
    }
  }
}
