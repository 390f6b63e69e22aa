/*
 * Collects the parts of one email through chained calls and posts them to the SendGrid mail/send
 * endpoint. newSendGrid() must run first, because send() uses the client it builds. from, to,
 * subject, content, addPersonalization and addAttachment only store state in the fields. send()
 * assembles a Mail from that state, posts it and returns status code, body and headers as a map.
 * send() clears nothing, so a later send reuses the same sender, recipients, content and
 * attachments.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.sendgrid.Method;
import com.sendgrid.Request;
import com.sendgrid.Response;
import com.sendgrid.SendGrid;
import com.sendgrid.helpers.mail.Mail;
import com.sendgrid.helpers.mail.objects.Attachments;
import com.sendgrid.helpers.mail.objects.Content;
import com.sendgrid.helpers.mail.objects.Email;
import com.sendgrid.helpers.mail.objects.Personalization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AussomSendGrid {
    private String apiKey = "";
    private SendGrid sendGrid = null;
    /**
     * The sender is an empty address until from() replaces it.
     */
    private Email from = new Email("");
    /**
     * to() replaces this list, while addPersonalization() appends to it, so to() called afterwards
     * discards earlier personalizations.
     */
    private List<Personalization> personalizations = new ArrayList<>();
    private String subject = "";
    /**
     * Each content() call appends a part, and no call removes parts.
     */
    private List<Content> content = new ArrayList<>();
    private List<Attachments> attachments = new ArrayList<>();

    public AussomSendGrid() {
        // Do nothing
    }

    public AussomType newSendGrid(Environment env, ArrayList<AussomType> args) {
        this.apiKey = ((AussomString) args.get(0)).getValue();
        // The system property aussomserver.sendgrid.host ("host:port") sends mail over plain http
        // to that host instead, such as a local stand-in of the mail API.
        String host = System.getProperty("aussomserver.sendgrid.host");
        // When the system property is absent, the client talks to the default SendGrid host; the
        // second constructor argument is used only when a host override is given.
        this.sendGrid = host == null ? new SendGrid(this.apiKey) : new SendGrid(this.apiKey, true);
        if (host != null) this.sendGrid.setHost(host);
        return env.getClassInstance();
    }

    public AussomType from(Environment env, ArrayList<AussomType> args) {
        this.from = new Email(((AussomString) args.get(0)).getValue());
        return env.getClassInstance();
    }

    /**
     * Takes a single address and leaves only one personalization addressed to it.
     */
    public AussomType to(Environment env, ArrayList<AussomType> args) {
        String toAdr = ((AussomString) args.get(0)).getValue();

        // Setup personalization
        Personalization p = new Personalization();
        p.addTo(new Email(toAdr));

        // Reset personalizations to hold only this one
        this.personalizations = new ArrayList<>();
        this.personalizations.add(p);

        return env.getClassInstance();
    }

    public AussomType subject(Environment env, ArrayList<AussomType> args) {
        this.subject = ((AussomString) args.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType content(Environment env, ArrayList<AussomType> args) {
        String content = ((AussomString) args.get(0)).getValue();
        String contentTypeStr = ((AussomString) args.get(1)).getValue();
        // The script passes the body first and the MIME type second, but the Content constructor
        // takes the type first, hence the swapped order; for example content("<p>Hi</p>",
        // "text/html").
        this.content.add(new Content(contentTypeStr, content));
        return env.getClassInstance();
    }

    public AussomType send(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Relies on the client created by newSendGrid().
        Request req = new Request();
        Response response = null;
        try {
            // Set from
            Mail mail = new Mail();
            mail.setFrom(this.from);

            // Set personalizations
            mail.personalization = this.personalizations;

            // Set subject
            mail.setSubject(this.subject);

            // Set content
            mail.content = this.content;

            // Attachments
            if (this.attachments.size() > 0)
                mail.attachments = this.attachments;

            // Build mail
            req.setMethod(Method.POST);
            req.setEndpoint("mail/send");
            // build() serializes the Mail to the JSON request body and can throw the IOException
            // caught below.
            req.setBody(mail.build());

            // Make request
            response = this.sendGrid.api(req);

            // Build our response
            AussomMap resp = new AussomMap();
            resp.put("statusCode", new AussomInt(response.getStatusCode()));
            resp.put("body", new AussomString(response.getBody()));

            // Build headers object
            AussomMap respHeaders = new AussomMap();
            // Each response header becomes one string entry in the returned "headers" map.
            for (String key : response.getHeaders().keySet()) {
                respHeaders.put(key, new AussomString(response.getHeaders().get(key)));
            }
            resp.put("headers", respHeaders);

            return resp;
        } catch (IOException e) {
            // Unlike the Lucene connector, failures here are thrown as script exceptions rather
            // than returned.
            throw new aussomException("sendgrid.send(): IOException: " + e.getMessage());
        }
    }

    /**
     * Expects an object of the script class "personalization" whose "to", "cc" and "bcc" members
     * are lists (possibly empty) and whose "headers" member is a map; any other type throws with
     * the type it found, while "from" and "subject" are read as strings.
     */
    public AussomType addPersonalization(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Get our personalization
        AussomObject pobj = (AussomObject) args.get(0);

        // Make new personalization
        Personalization ps = new Personalization();

        // Validate and add personalization obj to our list of personalizations
        if (pobj.getClassDef().getName().equals("personalization")) {
            // Add to addresses
            if (pobj.getMembers().get("to") instanceof AussomList) {
                // Each list item becomes an address through its string value.
                AussomList toitems = (AussomList) pobj.getMembers().get("to");
                for (AussomType at : toitems.getValue()) {
                    ps.addTo(new Email(at.getValueString()));
                }
            } else {
                throw new aussomException("sendgrid.addPersonalization(): Member 'to' expected to be of type 'list' but found '"
                        + pobj.getMembers().get("to").getType().name() + "' instead.");
            }

            // Set from address
            ps.setFrom(new Email(pobj.getMembers().get("from").getValueString()));

            // Add CC addresses
            if (pobj.getMembers().get("cc") instanceof AussomList) {
                AussomList ccitems = (AussomList) pobj.getMembers().get("cc");
                for (AussomType at : ccitems.getValue()) {
                    ps.addCc(new Email(at.getValueString()));
                }
            } else {
                throw new aussomException("sendgrid.addPersonalization(): Member 'cc' expected to be of type 'list' but found '"
                        + pobj.getMembers().get("cc").getType().name() + "' instead.");
            }

            // Add BCC addresses
            if (pobj.getMembers().get("bcc") instanceof AussomList) {
                AussomList bccitems = (AussomList) pobj.getMembers().get("bcc");
                for (AussomType at : bccitems.getValue()) {
                    ps.addBcc(new Email(at.getValueString()));
                }
            } else {
                throw new aussomException("sendgrid.addPersonalization(): Member 'bcc' expected to be of type 'list' but found '"
                        + pobj.getMembers().get("bcc").getType().name() + "' instead.");
            }

            // Add headers
            if (pobj.getMembers().get("headers") instanceof AussomMap) {
                AussomMap hdrs = (AussomMap) pobj.getMembers().get("headers");

                // Each header value is converted to its string form.
                for (String key : hdrs.getValue().keySet()) {
                    ps.addHeader(key, hdrs.getValue().get(key).getValueString());
                }
            } else {
                throw new aussomException("sendgrid.addPersonalization(): Member 'headers' expected to be of type 'map' but found '"
                        + pobj.getMembers().get("headers").getType().name() + "' instead.");
            }

            // Set subject
            ps.setSubject(pobj.getMembers().get("subject").getValueString());

            // Set send at
            if (pobj.getMembers().get("sendAt") instanceof AussomInt) {
                // "sendAt" is optional: it is applied only when it holds an int, and any other
                // value is silently skipped.
                AussomInt sendAt = (AussomInt) pobj.getMembers().get("sendAt");
                ps.setSendAt(sendAt.getValue());
            }

            // Appended, so personalizations from to() and from earlier calls stay in the request.
            this.personalizations.add(ps);

        } else {
            throw new aussomException("sendgrid.addPersonalization(): Expecting the provided object to be of type 'personalization' but founnd '"
                    + pobj.getClassDef().getName() + "' instead.");
        }

        return env.getClassInstance();
    }

    public AussomType addAttachment(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Get our attachment object
        AussomObject pobj = (AussomObject) args.get(0);

        // Expects an object of the script class "attachment" whose "content" member wraps a buffer
        // object.
        if (pobj.getClassDef().getName().equals("attachment")) {
            // Set name
            String fileName = pobj.getMembers().get("fileName").getValueString();

            // Get attachment as input stream from buffer
            AussomObject buff = (AussomObject) pobj.getMembers().get("content");
            ABuffer abuf = (ABuffer ) buff.getExternObject();
            // The stream covers the whole byte array held by the buffer.
            InputStream is = new ByteArrayInputStream(abuf.getBuffer());

            // Make attachment builder with file name and contents (input stream)
            Attachments.Builder bldr = new Attachments.Builder(fileName, is);

            // Check to see if they added an attachment type
            if (pobj.getMembers().get("type") instanceof AussomString) {
                bldr.withType(pobj.getMembers().get("type").getValueString());
            }

            // Check to see if they added any disposition
            if (pobj.getMembers().get("disposition") instanceof AussomString) {
                bldr.withDisposition(pobj.getMembers().get("disposition").getValueString());
            }

            // Set content-id
            if (pobj.getMembers().get("contentId") instanceof AussomString) {
                bldr.withContentId(pobj.getMembers().get("contentId").getValueString());
            }

            // Push to attachments
            this.attachments.add(bldr.build());

        } else {
            throw new aussomException("sendgrid.addAttachment(): Expecting the provided object to be of type 'attachment' but founnd '"
                    + pobj.getClassDef().getName() + "' instead.");
        }
        return env.getClassInstance();
    }
}
