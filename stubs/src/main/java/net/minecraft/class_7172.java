/* Stand-in for the host game (Minecraft): class_7172, a game option with its value, callbacks and texts. Only members the mod uses. */
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

public final class class_7172<T> {
	private final String key;
	private final class_7277<T> tooltipFactory;
	private final class_7303<T> valueTextGetter;
	private final class_7178<T> callbacks;
	private final Consumer<T> changeCallback;
	private T value;

	public class_7172(String key, class_7277<T> tooltipFactory, class_7303<T> valueTextGetter, class_7178<T> callbacks,
			T defaultValue, Consumer<T> changeCallback) {
		this.key = key;
		this.tooltipFactory = tooltipFactory;
		this.valueTextGetter = valueTextGetter;
		this.callbacks = callbacks;
		this.value = defaultValue;
		this.changeCallback = changeCallback;
	}

	public T method_41753() {
		return this.value;
	}

	/** Sets the value (as the slider does) and tells the change callback when it differs. */
	public void method_41748(T value) {
		if (!java.util.Objects.equals(this.value, value)) {
			this.value = value;
			this.changeCallback.accept(value);
		}
	}

	public static <T> class_7277<T> method_42717(class_2561 text) {
		return value -> class_7919.method_47407(text);
	}

	@FunctionalInterface
	public interface class_7277<T> {
		class_7919 apply(T value);
	}

	@FunctionalInterface
	public interface class_7303<T> {
		class_2561 toString(class_2561 optionText, T value);
	}

	public interface class_7178<T> {
	}

	public interface class_7179<T> extends class_7178<T> {
	}

	public enum class_7177 implements class_7179<Double> {
		field_37875;

		public <R> class_7179<R> method_42420(DoubleFunction<? extends R> sliderProgressValueToValue,
				ToDoubleFunction<? super R> valueToSliderProgressValue) {
			return new class_7179<R>() {
			};
		}
	}
}
