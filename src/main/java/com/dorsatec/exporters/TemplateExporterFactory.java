/*
 * Wraps templates for the exporter framework, exposing the linked meta model by name. setMetaModel
 * resolves that name and, when nothing matches, attaches a new unsaved meta model carrying the
 * name. save then upserts the meta model before the template and sets the returned instance on the
 * template, so the template is stored pointing at the persisted meta model. The remaining
 * accessors pass node, name, document path and type straight through.
 */
package com.dorsatec.exporters;

import com.dorsatec.data.Template;
import com.dorsatec.data.TemplateType;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.util.List;

@ExporterFor(Template.class)
public class TemplateExporterFactory extends ExporterFactory<Template, TemplateExporterFactory.TemplateWrapper>
{

  @Override
  public TemplateWrapper wrapEntity(Template template)
  {
    return new TemplateWrapper(template);
  }

  @Override
  public TemplateWrapper createEmptyWrapper()
  {
    return new TemplateWrapper();
  }

  public static class TemplateWrapper implements EntityWrapper
  {

    /**
     * Public, so the wrapped template can be reached directly as well as through the accessors.
     */
    public Template template;

    public TemplateWrapper()
    {
      this.template = new Template();
    }

    public TemplateWrapper(Template template)
    {
      this.template = template;
    }

    @Override
    public Class getTag()
    {
      return Template.class;
    }

    @Override
    public List<Object> save()
    {
      DaoManager daos = Kernel.get(DaoManager.class);
      DAO<MetaModel> metaModelDao = (DAO<MetaModel>) daos.getDao(MetaModel.class);
      DAO<Template> templateDao = (DAO<Template>) daos.getDao(Template.class);

      MetaModel m = template.getMetaModel();
      // A template without a meta model is saved on its own.
      if (m != null)
      {
        // The returned instance replaces the one held, so the template refers to the stored meta
        // model rather than the unsaved copy built in setMetaModel.
        template.setMetaModel(metaModelDao.upsert(m));
      }
      return Utils.toList(templateDao.upsert(template));
    }

    public String getMetaModel()
    {
      if (template.getMetaModel() != null)
      {
        return template.getMetaModel().getName();
      }
      return null;
    }

    public void setMetaModel(String metaModelName)
    {
      MetaModel m = (MetaModel) Kernel.get(DbManager.class).resolve(MetaModel.class, metaModelName);
      if (m == null)
      {
        // Only the name is set; the new meta model is not saved until save runs.
        m = new MetaModel();
        m.setName(metaModelName);
      }
      template.setMetaModel(m);
    }

    public String getNode()
    {
      return template.getNode();
    }

    public void setNode(String path)
    {
      template.setNode(path);
    }

    public String getName()
    {
      return template.getName();
    }

    public void setName(String name)
    {
      template.setName(name);
    }

    /**
     * There is no matching setter, so upserting relies on the id the wrapped template already
     * carries.
     */
    public Serializable getId()
    {
      return template.getId();
    }

    public String getDocumentPath()
    {
      return template.getDocumentPath();
    }

    public void setDocumentPath(String docPath)
    {
        template.setDocumentPath(docPath);
    }

    public TemplateType getType()
    {
      return template.getType();
    }

    public void setType(TemplateType type)
    {
      template.setType(type);
    }
  }
}
