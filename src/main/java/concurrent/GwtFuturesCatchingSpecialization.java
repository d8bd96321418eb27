package concurrent;

/**
 * Base of {@link Futures}, as in Guava: the GWT build adds its catching variants here, the JVM build
 * none.
 */
abstract class GwtFuturesCatchingSpecialization {
}
