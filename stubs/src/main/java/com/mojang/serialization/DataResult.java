/* Stand-in for Mojang's DataFixerUpper (host library): a result or an error message. Only the members the mod uses. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	private final Supplier<String> message;

	private DataResult(R value, Supplier<String> message) {
		this.value = value;
		this.message = message;
	}

	public static <R> DataResult<R> success(R result) {
		return new DataResult<>(result, null);
	}

	/**
	 * Only the form without a partial result exists here, so resultOrPartial returns empty for
	 * every error.
	 */
	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public Optional<R> result() {
		return message == null ? Optional.ofNullable(value) : Optional.empty();
	}

	public Optional<R> resultOrPartial(Consumer<String> onError) {
		if (message != null) onError.accept(message.get());
		return Optional.ofNullable(value);
	}

	public Optional<Error<R>> error() {
		return message == null ? Optional.empty() : Optional.of(new Error<>(message));
	}

	public record Error<R>(Supplier<String> messageSupplier) {
		public String message() {
			return messageSupplier.get();
		}

		@Override
		public String toString() {
			return "DataResult.Error['" + message() + "']";
		}
	}
}
