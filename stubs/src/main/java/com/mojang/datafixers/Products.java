// Stand-in for com.mojang.datafixers.Products: only what the mod calls.
package com.mojang.datafixers;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function13;
import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function15;
import com.mojang.datafixers.util.Function16;
import java.util.function.BiFunction;
import java.util.function.Function;

// The fields given to RecordCodecBuilder.Instance.group(..); apply(..) joins them with the constructor.
public final class Products {
    private Products() {
    }

    public static final class P1<O, T1> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P1(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is ignored in this stub. The result is a RecordCodecBuilder made
         * by RecordCodecBuilder.record from the stored fields, with unchecked casts by position.
         * The library's apply instead combines the fields through that applicative instance and
         * returns an App.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0]));
        }
    }

    public static final class P2<O, T1, T2> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P2(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P3(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P4(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P5(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P6(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P7(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P8(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }

    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P9(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P10(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]));
        }
    }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P11(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10]));
        }
    }

    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P12(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }

    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P13(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]));
        }
    }

    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P14(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }

    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P15(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14]));
        }
    }

    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        public P16(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * As in P1, the instance argument is ignored.
         */
        @SuppressWarnings("unchecked")
        public <R extends O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> function) {
            return RecordCodecBuilder.record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15]));
        }
    }
}
