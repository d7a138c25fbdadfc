package nl.daldevio.android.shared.util

import net.swiftzer.semver.SemVer

/**
 * Checks if the given [SemVer] is equal to the [base] version, taking into account only the major, minor, and patch numbers.
 *
 * @param base The base (instance) version to compare against.
 * @return `true` if the the given [SemVer] is equal to the [base] version; otherwise, `false`.
 */
infix fun SemVer.equalsBase(base: SemVer) = isEqualTo(base, CompareMethod.MajorMinorPatch)

/**
 * Compares this [SemVer] with another [SemVer] using the specified comparison [method].
 *
 * @param rhs The [SemVer] to compare this with.
 * @param method The [CompareMethod], specifying if you want to compare major, minor or patch (version numbers)
 * @return `true` if this [SemVer] is equal to [rhs]; otherwise, `false`.
 */
fun SemVer.isEqualTo(rhs: SemVer, method: CompareMethod): Boolean {
    return when(method) {
        CompareMethod.MajorMinor -> major == rhs.major && minor == rhs.minor
        CompareMethod.MajorMinorPatch -> major == rhs.major && minor == rhs.minor && patch == rhs.patch
        // Full uses data equality, so pre-release and build metadata must match too.
        CompareMethod.Full -> this == rhs
    }
}

/**
 * Checks if this [SemVer] is newer than another [SemVer] using the specified comparison [method].
 *
 * @param rhs The [SemVer] to compare this with.
 * @param method The [CompareMethod], specifying if you want to compare major, minor or patch (version numbers)
 * @return `true` if this [SemVer] is newer than [rhs]; otherwise, `false`.
 */
fun SemVer.isNewerThan(rhs: SemVer, method: CompareMethod): Boolean {
    return when(method) {
        // Negation of "not newer": newer if major is higher, or major equal and minor higher.
        // Example: 2.0 vs 1.9 gives true, 1.9 vs 1.9 gives false.
        CompareMethod.MajorMinor -> !(major <= rhs.major && (major != rhs.major || minor <= rhs.minor))
        // Same pattern extended to patch: 1.2.4 vs 1.2.3 is true, 1.3.0 vs 1.2.9 is true since
        // minor decides first.
        CompareMethod.MajorMinorPatch -> !(major <= rhs.major && (major != rhs.major || minor <= rhs.minor) && (major != rhs.major || minor != rhs.minor || patch <= rhs.patch))
        // Full also weighs pre-release and build parts through the library's ordering, unlike the
        // numeric-only methods.
        CompareMethod.Full -> compareTo(rhs) == 1
    }
}

/**
 * Checks if this [SemVer] is older than another [SemVer] using the specified comparison [method].
 *
 * @param rhs The [SemVer] to compare this with.
 * @param method The [CompareMethod], specifying if you want to compare major, minor or patch (version numbers).
 * @return `true` if this [SemVer] is older than [rhs]; otherwise, `false`.
 */
fun SemVer.isOlderThan(rhs: SemVer, method: CompareMethod): Boolean = !isNewerThan(rhs, method) && !isEqualTo(rhs, method)
