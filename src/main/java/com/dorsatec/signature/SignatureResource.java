/*
 * Serves a REST API for an e-signature workflow. It takes documents in by API key, reports signing
 * status, merges form fields with saved values, renders page and signature images, stores designs,
 * signs or fills documents and exports PDF form templates. Apart from upload and the admin export,
 * every document endpoint runs inside repo.runAs as the user from publicResource.getUser(), so
 * sessions and queries are scoped to that user. Upload records callback metadata that the
 * persistent signCallback observer later uses to post the finished PDF. The design endpoint writes
 * fields.json and custom.js, which the fields endpoint reads back.
 */
package com.dorsatec.signature;

import com.dorsatec.DocumentEvent;
import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.conversion.ConversionException;
import com.dorsatec.conversion.ConversionOptions;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.data.party.Tenant;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserType;
import com.dorsatec.index.Query;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshall.MarshallFactory;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.web.SecuredService;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.net.NetworkTempServer;
import com.dorsatec.party.TenantService;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.TokenService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.TopazUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.pdf.FormField;
import com.dorsatec.utils.pdf.PDFFormParser;
import com.dorsatec.web.AdminService;
import com.dorsatec.web.DocumentPublicResource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("signature")
@Service
@Produces("plain/text")
@AutoStart(role = "papertrail")
@Singleton
public class SignatureResource {

    private static final Logger log = LoggerFactory.getLogger(SignatureResource.class);

    /**
     * Publishes byte content at temporary URLs, so renderBase64 and prefill can return a link
     * instead of the payload.
     */
    @In
    private NetworkTempServer temp;

    @In
    private Repository repo;

    @In
    private DbManager db;

    /**
     * May be absent; image() checks it before use, so a missing engine gives a validation error
     * rather than a null dereference.
     */
    @In(nullable = true)
    private ConversionEngine conversion;

    /**
     * Its getUser() is the identity that document endpoints run as, and the name printed on
     * image-based signature backgrounds.
     */
    @In
    private DocumentPublicResource publicResource;

    @In
    private TokenService tokens;

    @In
    private TenantService tenants;

    @In
    private WebServer web;

    @Property("signature.authentication.disable")
    private boolean authenticationDisabled;

    /**
     * Repository path under which uploaded documents are created; the default applies unless the
     * property overrides it.
     */
    @Property("signature.upload.node")
    private String uploadsPath = "signature uploads";

    /**
     * Global key, compared case-insensitively against the whole path key when no tenant resolves
     * from it.
     */
    @Property("signature.api.key")
    private String apiKey;

    /**
     * The key is either "tenantId:tenantKey" or the global key; for example "t1:abc" resolves
     * tenant t1 and then requires t1's key to be "abc". Returns a map with a token link to the
     * signing page and the new document id.
     */
    @POST
    @Path("upload/{API_KEY}")
    @Produces(MediaType.APPLICATION_JSON)
    @SecuredService
    public Map upload(@PathParam("API_KEY") @DefaultValue("") String key, @QueryParam("callback") String callback, @QueryParam("callbackMethod") @DefaultValue("POST") String callbackMethod, @QueryParam("filename") String filename,
                      @QueryParam("design") @DefaultValue("true") boolean design,
                      @QueryParam("send") @DefaultValue("false") boolean send,
                      @QueryParam("user") String name, @QueryParam("email") String email, InputStream in) {
        ValidationUtils.notNull(name, "Must specify a user");
        ValidationUtils.notNull(key, "Must specify an API key");

        // Share-type user descriptor, built from the query parameters, which getOrCreateUser turns
        // into a stored user.
        final User user = new User();
        user.setLogin(email);
        user.setName(name);
        user.setUserType(UserType.SHARE);
        user.setEmail(email);

        // The segment before the first colon is looked up as a tenant id; the result may be null.
        Tenant tenant = db.resolve(Tenant.class, key.split(":")[0]);
        // In tenanted deployments an unknown tenant is rejected here, before the global-key
        // fallback below.
        if (tenants.isTenanted()) {
            ValidationUtils.notNull(tenant, "Invalid API key");
        }

        if (tenant != null) {
            if (!tenant.getApiKey().equals(key.split(":")[1])) {
                throw new AccessDeniedException();
            }
            user.setTenant(tenant.getTenantId());
        } else if (!key.equalsIgnoreCase(apiKey)) {
            throw new AccessDeniedException("Invalid API key");
        }

        // getOrCreateUser may return an existing user whose tenant differs from the one set above,
        // which the next check rejects.
        User _user = tokens.getOrCreateUser(user);

        if (tenant != null && !Utils.equals(_user.getTenant(), tenant.getTenantId())) {
            throw new AccessDeniedException("User " + _user.getName() + " is not part of " + tenant.getTenantId());
        }

        // Runs as the resolved user so the new document is created in that user's context.
        return (Map) repo.runAs(_user, new ResponseHandler<Object, Session>() {
            public Object handle(Session session) {
                DocumentModel doc = session.createDocument(uploadsPath, filename, in);
                // Callback details are stored only when a callback is given; signCallback reads
                // these same metadata keys.
                if (!Is.empty(callback)) {
                    doc.metadata().set("callback", callback);
                    doc.metadata().set("callback_method", callbackMethod);
                }
                // process returns a model that replaces the local reference, so the id below comes
                // from the processed document.
                doc = doc.signature().process(send);

                // The token carries the signing page path, so the /token link opens that page for
                // this user.
                String token = tokens.encodeToken(_user, CollectionUtils.toMap("url", "/web/eSign/sign.html"));

                // The design flag in the URL is true only when design is requested and send is
                // not; for example design=true with send=true gives design=false.
                return CollectionUtils.toMap(
                        "url", web.getPublicUrl() + "/token/" + token + "?" + doc.getDocId() + "&design=" + (design && !send),
                        "docId", doc.getDocId());
            }
        });
    }

    /**
     * Persistent observer for the local signCallback event. It runs as system and appends
     * signature_status=complete and the stored txId to the stored callback URL. It then sends the
     * document PDF with the stored method, which upload defaults to POST. maybeThrowError turns an
     * error response into an exception thrown from the handler.
     */
    @Observer(value = "Document.signCallback (LOCAL)", persistent = true)
    public void signCallback(final DocumentEvent event) {
        repo.runAsSystem(new Handler<Session>() {
            @Override
            public void handle(Session session) throws Exception {
                DocumentModel doc = session.getDocument(event.getDocId());
                Map params = Utils.toMap("signature_status", "complete", "txId", doc.metadata().get("txId"));
                String url = HttpUtils.appendParams(doc.metadata().get("callback"), params);
                HttpRequest.method(doc.metadata().get("callback_method"), url, doc.content().readPdf())
                        .execute().maybeThrowError().close();
            }
        });

    }

    /**
     * Draws the SigString value through TopazUtils.getImage and encodes it as PNG. It returns bare
     * base64 with no data: prefix, and an IOException is rethrown unchecked.
     */
    @POST
    @Path("render")
    public String renderImage(Map<String, String> map) {
        try {
            BufferedImage img = TopazUtils.getImage(map.get("SigString"), "", "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new String(Base64.encodeBase64(out.toByteArray()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the base64 Img value and publishes the bytes as signature.png on the temp server,
     * returning that URL.
     */
    @POST
    @Path("renderBase64")
    public String postImage(Map<String, String> map) {

        byte[] data = Base64.decodeBase64(map.get("Img").toString().getBytes());

        URL url = temp.getURL(data, "signature.png");

        return url.toString();
    }

    /**
     * Polling endpoint that returns signature infos together with the newest createdDate seen. The
     * client passes that date back as maxDate on its next call, and the CORS header allows calls
     * from any origin.
     */
    @GET
    @Path("queue")
    @Produces(MediaType.APPLICATION_JSON)
    public Response queue(@QueryParam("maxDate") final String maxDate) {
        return repo.runAs(publicResource.getUser(), new ResponseHandler<Response, Session>() {
            @Override
            public Response handle(Session session) {
                // maxDate is epoch milliseconds as text; the literal "null" means epoch 0. For
                // example maxDate=500 gives Date(500).
                Date date = new Date(Long.parseLong(maxDate.equals("null") ? "0" : maxDate));
                List<SignatureInfo> list = new ArrayList<>();

                // Scoped to the session user, with a createdDate bound and signature_status
                // pending or signed, combined as the Query builder's or() defines.
                Query q = new Query().currentUser(session.getUser()).after("createdDate", DateUtils.getDate(date))
                        .or()
                        .equal("signature_status", "pending")
                        .equal("signature_status", "signed");

                List<DocumentModel> docs = session.query(q);

                for (DocumentModel model : docs) {
                    list.add(model.signature().getInfo());
                    // Keeps date at the newest createdDate among the returned documents, or at the
                    // request value if none are newer.
                    date = DateUtils.max(date, model.getDoc().getCreatedDate());
                }

                Map map = new HashMap();
                map.put("list", new ListWrapper(list));
                map.put("maxDate", date.getTime());

                return Response.ok()
                        .entity(map)
                        .header("Access-Control-Allow-Origin", "*")
                        .build();
            }
        });
    }

    /**
     * Accepts either a document id or a "public-" form id, through getDocument.
     */
    @GET
    @Path("info/{document}")
    @Produces(MediaType.APPLICATION_JSON)
    public SignatureInfo info(@PathParam("document") final String document) {


        return repo.runAs(publicResource.getUser(), new ResponseHandler<SignatureInfo, Session>() {
            @Override
            public SignatureInfo handle(Session session) {
                DocumentModel doc = getDocument(document, session);
                return doc.signature().getInfo();

            }
        });

    }

    /**
     * "public-42" resolves Form "42" and loads its template document; any other value is used
     * directly as a document id. An unknown form or document raises a validation error.
     */
    private DocumentModel getDocument(String document, Session session) {
        DocumentModel doc;
        if (document.startsWith("public-")) {
            Form form = db.resolve(Form.class, document.substring("public-".length()));
            ValidationUtils.notNull(form, "Invalid form");
            doc = session.getDocument(form.getTemplateId());
        } else {
            doc = session.getDocument(document);
        }

        ValidationUtils.notNull(doc, "Invalid document: " + document);
        return doc;
    }

    /**
     * Builds the client's field map in steps. Stored signature fields come first, then PDF form
     * fields not already present, then an overlay of saved values. After that tab order is
     * assigned, and properties.json and custom.js are attached as raw text under _properties and
     * _custom when present.
     */
    @GET
    @Path("fields/{document}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map fields(@PathParam("document") final String document) {


        return repo.runAs(publicResource.getUser(), new ResponseHandler<Map, Session>() {
            @Override
            public Map handle(Session session) {
                DocumentModel doc = getDocument(document, session);
                Map fields = doc.signature().getFields();

                Map<String, SignatureField> saved = doc.signature().getSavedFields();

                for (Map.Entry<String, FormField> field : PDFFormParser.parse(doc.content().readPdf()).entrySet()) {
                    SignatureField fld = SignatureParser.parse(field.getValue());
                    // The PDF form field name becomes the field id.
                    fld.id = field.getKey();

                    // Stored field definitions take precedence over ones parsed from the PDF.
                    if (!fields.containsKey(field.getKey())) {
                        fields.put(field.getKey(), fld);
                    }
                }

                saved.forEach((name, fld) -> {
                    SignatureField field = (SignatureField) fields.get(name);
                    // Saved values whose name matches no field are ignored.
                    if (field == null) {
                        return;
                    }

                    if (field.type.equals("hidden")) {
                        // Hidden fields take the saved value
                        field.value = fld.value;
                    } else {
                        // Any non-hidden saved field is frozen: it becomes non-editable and
                        // disabled, its type becomes virtual, and it takes its value and ip,
                        // reason and timestamp from the saved entry.
                        field.editable = false;
                        field.disabled = true;

                        // Already signed, lock it
                        if (fld.isSignatureField()) {
                            // Signature fields show the signing user rather than a stored value.
                            field.value = fld.user;
                        } else {
                            field.value = fld.value;
                        }

                        field.type = "virtual";
                        field.ip = fld.ip;
                        field.reason = fld.reason;
                        field.timestamp = fld.timestamp;
                    }
                });

                // Must run before _properties and _custom are added, because order treats every
                // map value as a SignatureField.
                order(fields);
                // Attachments are optional; when a file is absent its key is left out of the
                // response.
                InputStream in = doc.content().safeRead("properties.json");
                if (in != null) {
                    fields.put("_properties", IO.read(in));
                }

                InputStream jsIn = doc.content().safeRead("custom.js");
                if (jsIn != null) {
                    fields.put("_custom", IO.read(jsIn));
                }

                return fields;
            }
        });


    }


    /**
     * Sorts a copy of the values by SignatureField's natural order and gives each field without a
     * tab its sorted index; explicit tabs stay. For example sorted [A(tab 5), B(null), C(null)]
     * gives B.tab=1 and C.tab=2. The objects are shared with the map, so the map sees the new
     * tabs.
     */
    private void order(Map<String, SignatureField> fields) {

        List<SignatureField> list = new ArrayList<>(fields.values());
        Collections.sort(list);

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).tab == null) {
                list.get(i).tab = i;
            }

            if (log.isTraceEnabled()) {
                log.trace(list.get(i).toString());
            }
        }

    }

    /**
     * Renders one page of the document's PDF to PNG through the conversion engine with queueing
     * off. It returns either a data: URI as text or the raw PNG stream, both with an open CORS
     * header.
     */
    @GET
    @Path("image/{doc}/{filename}")
    public Response image(@QueryParam("page") @DefaultValue("1") int page,
                          @QueryParam("image") @DefaultValue("false") boolean image,
                          @QueryParam("base64") @DefaultValue("false") boolean base64,
                          @QueryParam("dpi") @DefaultValue("200") int dpi,
                          @PathParam("doc") String document, @PathParam("filename") String filename) {
        return repo.runAs(publicResource.getUser(), new ResponseHandler<Response, Session>() {
            @Override
            public Response handle(Session session) {
                DocumentModel model = getDocument(document, session);

                ValidationUtils.notNull(conversion, "Conversion is disabled");

                InputStream is = null;
                try {
                    is = null;
                    is = conversion.convert(model.content().readPdf(), "file.pdf", "png",
                            new ConversionOptions().queue(false).property("dpi", dpi + "").property("last", page + "").property("first", page + ""));
                } catch (ConversionException e) {
                    // Conversion failures reach the caller as validation errors carrying the
                    // engine's message.
                    throw new ValidationException(e.getMessage());
                }

                Response.ResponseBuilder r = Response.ok().header("Access-Control-Allow-Origin", "*");
                if (base64) {
                    try {
                        // Reads the whole image into memory to build the data: URI.
                        String txt = "data:image/png;base64," + new String(Base64.encodeBase64(IOUtils.toByteArray(is)));
                        r.type(MediaType.TEXT_PLAIN).entity(txt);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    r.type("image/png").entity(is);
                }
                return r.build();
            }
        });
    }

    /**
     * Stores the posted JSON as fields.json, triggers sending and saves, returning the resulting
     * txId and status. It uses session.getDocument directly, so "public-" ids are not resolved
     * here.
     */
    @POST
    @Path("send/{document}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map send(@PathParam("document") final String document, InputStream is) {

        return repo.runAs(publicResource.getUser(), new ResponseHandler<Map, Session>() {
            @Override
            public Map handle(Session session) {

                DocumentModel doc = session.getDocument(document);
                doc.content().write("fields.json", is);
                doc.signature().send();
                doc.save();

                return Utils.toMap("txId", doc.signature().getTxId(), "status", doc.signature().getStatus());
            }
        });
    }

    /**
     * Parses the designer's posted fields and moves each field's custom script into custom.js.
     * Each script is framed by a comment holding the fieldName and a //--end marker, and assigned
     * to custom["name"]. The fields, stripped of their scripts, are written to fields.json, and
     * fields() later returns both files.
     */
    @POST
    @Path("design/{document}")
    public void design(@PathParam("document") final String document, InputStream is) {

        repo.runAs(publicResource.getUser(), new Handler<Session>() {
            @Override
            public void handle(Session session) {
                DocumentModel doc = session.getDocument(document);
                Map<String, SignatureField> fields = doc.signature().getFields(is);

                StringBuilder builder = new StringBuilder();

                fields.forEach((name, fld) -> {
                    if (!Is.empty(fld.custom)) {
                        // For example name "sig1", fieldName "Sign here" and custom "a\nb" written
                        // as an escaped backslash-n give the text "\n//Sign
                        // here\ncustom[\"sig1\"]=a", a newline, then "b\n//--end\n".
                        builder.append("\n//")
                                .append(fld.fieldName)
                                .append("\n")
                                .append("custom[\"").append(name).append("\"]=")
                                .append(fld.custom.replaceAll("\\\\n", "\n"))
                                .append("\n")
                                .append("//--end")
                                .append("\n");
                        // Cleared after copying so the script is kept only in custom.js and not in
                        // fields.json.
                        fld.custom = null;
                    }
                });

                doc.content().write("fields.json", serialize(fields));
                // custom.js is rewritten even when no field has a script, leaving it empty.
                doc.content().write("custom.js", new ByteArrayInputStream(builder.toString().getBytes()));
            }
        });


    }

    /**
     * Marshals the field map to text with MarshallFactory and returns it as a stream for content
     * writes.
     */
    public InputStream serialize(Map<String, SignatureField> fields) {
        String s = MarshallFactory.marshall(fields, new MarshallContext());
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Admin export of every PDF-type form's template into the directory named by "to". Failures
     * are logged per form and the loop continues.
     */
    @POST
    @Path("dump")
    @AdminService
    public void dumpAll(Map map) {

        // Only the string "false" turns expansion off; a missing value, or a non-string false such
        // as Boolean.FALSE, leaves expanded true.
        boolean expanded = !"false".equals(map.get("expanded"));

        File dir = new File(map.get("to").toString());
        dir.mkdirs();

        repo.callAsSystem(session -> {
            List<Form> forms = db.list(Form.class).stream()
                    .filter(f -> f.getFormType() == FormType.PDF)
                    .collect(Collectors.toList());

            String[] files = new String[]{"source", "fields.json", "properties.json", "custom.js"};

            for (Form form : forms) {
                DocumentModel doc = session.getDocument(form.getTemplateId());
                // Both modes use the name "<filename>.zip"; in expanded mode that name becomes a
                // directory holding the listed content files that exist.
                File to = new File(dir, doc.getFilename() + ".zip");
                try {
                    if (!expanded) {
                        doc.exportDocumentArchive().copyTo(new FileObject(to));
                    } else {
                        log.info("Exporting {} to {}", form, to);
                        to.mkdirs();
                        for (String file : files) {
                            InputStream in = doc.content().safeRead(file);
                            if (in != null) {
                                IO.write(in, new File(to, file));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to export: " + doc, e);
                }
            }

            // callAsSystem expects a return value; nothing is needed here.
            return null;
        });

    }

    /**
     * fill=true fills values and any other request signs, and the document is saved in both cases.
     * The result map comes from the signature layer.
     */
    @POST
    @Path("sign/{document}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map sign(@PathParam("document") final String document, @QueryParam("save") boolean save, @QueryParam("fill") boolean fill, InputStream is) {
        return repo.runAs(publicResource.getUser(), new ResponseHandler<Map, Session>() {
            @Override
            public Map handle(Session session) {
                DocumentModel doc = session.getDocument(document);
                ValidationUtils.notNull(doc, "Invalid document: " + document);

                Map map = fill ? doc.signature().fill(is) : doc.signature().sign(is);

                doc.save();

                return map;
            }

        });
    }


    /**
     * Overload mapped to prefill: it fills the posted values into a PDF and returns a temp-server
     * URL to it instead of saving the document.
     */
    @POST
    @Path("prefill/{document}")
    public String sign(@PathParam("document") final String document, InputStream is) {
        return repo.runAs(publicResource.getUser(), new ResponseHandler<String, Session>() {
            @Override
            public String handle(Session session) {
                DocumentModel doc = session.getDocument(document);
                ValidationUtils.notNull(doc, "Invalid document: " + document);

                InputStream pdf = doc.signature().prefill(is);

                return temp.getURL(pdf).toString();
            }
        });
    }


    /**
     * Wraps the posted stream as a PDF already carrying a digital signature, flagged as
     * digitallySigned, then records it and saves.
     */
    @POST
    @Path("signDigitally/{document}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map signDigitally(@PathParam("document") final String document, InputStream is) {
        return repo.runAs(publicResource.getUser(), new ResponseHandler<Map, Session>() {
            @Override
            public Map handle(Session session) {
                DocumentModel doc = session.getDocument(document);
                ValidationUtils.notNull(doc, "Invalid document: " + document);

                SignatureDTO dto = new SignatureDTO();
                dto.pdf = is;
                dto.digitallySigned = true;

                Map map = doc.signature().sign(dto);

                doc.save();

                return map;
            }
        });
    }


    /**
     * Width and height are truncated to int, so 150.7 gives 150; the font defaults to "1".
     */
    @GET
    @Path("preview")
    @Produces("image/png")
    public InputStream getPreview(@QueryParam("width") Float width, @QueryParam("height") Float height,
                                  @QueryParam("text") String text,
                                  @QueryParam("font") @DefaultValue("1") String font) {
        return new SignatureStyle(width.intValue(), height.intValue())
                .addText(text, Color.BLACK, font)
                .toStream();
    }

    /**
     * Builds a signature appearance image and returns it as base64. The body is an image with the
     * current user's name or text in the chosen font, then a tick, the reason and an optional
     * timestamp. format "digital" uses the JPEG style.
     */
    @POST
    @Path("backgroundImage")
    @Produces("plain/text")
    public String getSignatureBackground(Map<String, String> form,
                                         @QueryParam("format") String format,
                                         @QueryParam("timestamp") @DefaultValue("true") boolean timestamp) {
        // Sizes arrive as decimal text and are truncated, so "120.9" gives 120.
        int width = Double.valueOf(form.get("width")).intValue();
        int height = Double.valueOf(form.get("height")).intValue();
        SignatureStyle signature = "digital".equals(format) ? new JpegSignatureStyle(width, height)
                : new SignatureStyle(width, height);

        // When both img and text are present, img wins; when neither is, a validation error is
        // raised.
        if (form.containsKey("img")) {
            signature
                    .image(form.get("img"))
                    .addText(publicResource.getUser().getName(), Utils.colorFromString("061738"))
                    .addBorder(Color.GRAY);
        } else if (form.containsKey("text")) {
            signature
                    .addText(form.get("text"), Color.BLACK, Utils.def(form.get("font"), "1"))
                    .addBorder(Color.GRAY);
        } else {
            throw new ValidationException("Must specify either a img or text");
        }

        signature
                .addTick()
                .addText(form.get("reason"), Utils.colorFromString("061738"));

        if (timestamp) {
            signature.addText(DateUtils.getDateTime(new Date()), Utils.colorFromString("152B55"));
        }

        return signature.toBase64();
    }

}
