package jeus.util.message;

/**
 * Stand-in for the application server's API: the base class of the message catalogs.
 */
public class JeusMessage {
}
