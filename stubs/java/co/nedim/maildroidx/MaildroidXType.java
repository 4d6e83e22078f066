// Stand-in for maildroidx (not served): body type of the message.
package co.nedim.maildroidx;

public enum MaildroidXType {
    PLAIN, HTML
}
