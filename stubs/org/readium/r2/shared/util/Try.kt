// Stand-in for Readium kotlin-toolkit's Try (org.readium.r2.shared.util): the value of an
// operation or its failure.
package org.readium.r2.shared.util

sealed class Try<out S, out F> {
    class Success<S>(val value: S) : Try<S, Nothing>()
    class Failure<F>(val value: F) : Try<Nothing, F>()

    inline fun onSuccess(action: (S) -> Unit): Try<S, F> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (F) -> Unit): Try<S, F> {
        if (this is Failure) action(value)
        return this
    }

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <F> failure(value: F): Try<Nothing, F> = Failure(value)
    }
}
