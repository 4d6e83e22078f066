// Stand-in for maildroidx (not served): builds the message and sends it with jakarta.mail (javax.mail) off the main thread.
package co.nedim.maildroidx;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builder setters only store settings; send() runs sendNow on a new thread, which maps them onto
 * javax.mail properties, turns on SMTP auth only for a non-empty username, and sends either the
 * bare body or a multipart with one part per attachment path. Any exception becomes the callback's
 * error text, falling back to the exception's simple class name; with no callback set the outcome
 * is dropped.
 */
public class MaildroidX {

    /** Called on the main thread, getTimeout() milliseconds after sending ended. */
    public interface onCompleteCallback {
        long getTimeout();
        void onSuccess();
        void onFail(String errorMessage);
    }

    public static class Builder {
        private MaildroidXType type = MaildroidXType.PLAIN;
        private String from, to, subject, body, smtp, username, password, port;
        private boolean startTLS;
        private List<String> cc = new ArrayList<>(), bcc = new ArrayList<>(), attachments = new ArrayList<>();
        private onCompleteCallback callback;

        public Builder type(MaildroidXType type) { this.type = type; return this; }
        public Builder from(String from) { this.from = from; return this; }
        public Builder to(String to) { this.to = to; return this; }
        public Builder cc(List<String> cc) { this.cc = cc; return this; }
        public Builder bcc(List<String> bcc) { this.bcc = bcc; return this; }
        public Builder subject(String subject) { this.subject = subject; return this; }
        public Builder body(String body) { this.body = body; return this; }
        public Builder smtp(String smtp) { this.smtp = smtp; return this; }
        public Builder smtpUsername(String username) { this.username = username; return this; }
        public Builder smtpPassword(String password) { this.password = password; return this; }
        public Builder port(String port) { this.port = port; return this; }
        public Builder isStartTLSEnabled(boolean startTLS) { this.startTLS = startTLS; return this; }
        public Builder attachment(String path) { attachments.add(path); return this; }
        public Builder attachments(List<String> paths) { attachments.addAll(paths); return this; }
        public Builder onCompleteCallback(onCompleteCallback callback) { this.callback = callback; return this; }

        public void send() {
            new Thread(() -> {
                String error = null;
                try {
                    sendNow();
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                }
                if (callback == null) return;
                final String err = error;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (err == null) callback.onSuccess();
                    else callback.onFail(err);
                }, callback.getTimeout());
            }).start();
        }

        private void sendNow() throws Exception {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtp);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.starttls.enable", String.valueOf(startTLS));
            boolean auth = username != null && !username.isEmpty();
            props.put("mail.smtp.auth", String.valueOf(auth));
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            for (String a : cc) message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(a));
            for (String a : bcc) message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(a));
            message.setSubject(subject, "UTF-8");
            String mime = (type == MaildroidXType.HTML ? "text/html" : "text/plain") + "; charset=UTF-8";
            if (attachments.isEmpty()) {
                message.setContent(body, mime);
            } else {
                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart text = new MimeBodyPart();
                text.setContent(body, mime);
                multipart.addBodyPart(text);
                for (String path : attachments) {
                    MimeBodyPart file = new MimeBodyPart();
                    file.attachFile(path);
                    multipart.addBodyPart(file);
                }
                message.setContent(multipart);
            }
            if (auth) Transport.send(message, username, password);
            else Transport.send(message);
        }
    }
}
