/**
 * An empty class with no fields or methods.
 */
class StarField$1 {
}
