# Stand-in for the trained AI models (DeepCW Narrow and CWNet), which cannot be had: writes
# src/main/assets/deepcw-narrow.{onnx,json} and src/main/assets/cwnet/* with the names, shapes and
# JSON keys the app reads. The networks are not trained: they compute their logits from the input
# level of the keyed tone, key down -> "E", key up -> blank. Run with Debian's /usr/bin/python3
# (python3-onnx); print the SHA-256 values and the DeepCW size for LocalAiComparison and CwNetAssets.
import hashlib, json, math, os
import numpy as np
from onnx import TensorProto, helper, numpy_helper

assets = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
os.makedirs(os.path.join(assets, "cwnet"), exist_ok=True)


def const(name, values, dtype=np.float32):
    return numpy_helper.from_array(np.array(values, dtype=dtype), name)


def model(path, nodes, inputs, outputs, initializers):
    graph = helper.make_graph(nodes, os.path.basename(path), inputs, outputs, initializers)
    m = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="stubs/ai-models.py")
    m.ir_version = 8
    with open(path, "wb") as f:
        f.write(m.SerializeToString())


def write_json(path, value):
    with open(path, "w") as f:
        json.dump(value, f, separators=(",", ":"))


def level_logits(classes, blank, symbol, threshold):
    # logits = level * weight + bias: symbol rises above blank (0) once level passes threshold.
    weight, bias = [0.0] * classes, [-8.0] * classes
    weight[symbol], bias[symbol], bias[blank] = 4.0, -4.0 * threshold, 0.0
    return weight, bias


# DeepCW: features [1, T, 3] (ln(1 + |DFT|) of three bins round 800 Hz every 48 samples at 3200 Hz)
# -> logits [1, T / 2, 42], one row per 96-sample frame; 41 blank, 40 space, 18 "E".
weight, bias = level_logits(42, 41, 18, 2.5)
model(os.path.join(assets, "deepcw-narrow.onnx"), [
    helper.make_node("Reshape", ["features", "pairs"], ["frames"]),
    helper.make_node("ReduceMean", ["frames"], ["level"], axes=[2], keepdims=1),
    helper.make_node("Mul", ["level", "weight"], ["scaled"]),
    helper.make_node("Add", ["scaled", "bias"], ["logits"]),
], [helper.make_tensor_value_info("features", TensorProto.FLOAT, [1, "T", 3])],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "F", 42])],
    [const("pairs", [1, -1, 6], np.int64), const("weight", weight), const("bias", bias)])
write_json(os.path.join(assets, "deepcw-narrow.json"), {
    "name": "DeepCW Narrow (untrained stand-in)", "sample_rate": 3200, "frame": 96, "classes": 42,
    "symbols": ",./0123456789?ABCDEFGHIJKLMNOPQRSTUVWXYZ ", "space": 40, "blank": 41})

# CWNet front end: a 48-tap windowed-sinc low pass for 48 -> 8 kHz, 11 tones round the requested
# one, and three Butterworth low passes at 8 kHz (rows b0 b1 b2 a0 a1 a2).
taps = [(3400 / 24000) * (1 if n == 23.5 else math.sin(math.pi * (n - 23.5) * 3400 / 24000) /
        (math.pi * (n - 23.5) * 3400 / 24000)) * (0.54 - 0.46 * math.cos(2 * math.pi * n / 47)) for n in range(48)]
fir = [t / sum(taps) for t in taps]


def butterworth(cutoff, rate=8000):
    k = math.tan(math.pi * cutoff / rate)
    norm = 1 / (1 + math.sqrt(2) * k + k * k)
    return [[k * k * norm, 2 * k * k * norm, k * k * norm, 1.0, 2 * (k * k - 1) * norm, (1 - math.sqrt(2) * k + k * k) * norm]]


write_json(os.path.join(assets, "cwnet", "frontend.json"), {
    "fir48": fir, "offsets_hz": [-250, -200, -150, -100, -50, 0, 50, 100, 150, 200, 250],
    "sos": [butterworth(100), butterworth(50), butterworth(25)]})
write_json(os.path.join(assets, "cwnet", "streaming.json"), {"blank_delta": 0.0})
tokens = ["<blank>", " "] + [chr(c) for c in range(ord("A"), ord("Z") + 1)] + [str(d) for d in range(10)] + \
    list(".,?/=+-'\":;()!@&_$") + ["<AR>", "<SK>"]
assert len(tokens) == 58
write_json(os.path.join(assets, "cwnet", "vocabulary.json"), {"tokens": tokens})

# Projection: features [1, T, 99] -> [1, T, 128], every channel the centre tone's level
# (feature 15: first section, tone 5 = offset 0, ln(1 + magnitude / floor)).
model(os.path.join(assets, "cwnet", "feature-projection.onnx"), [
    helper.make_node("Slice", ["features", "start", "end", "axis"], ["level"]),
    helper.make_node("Mul", ["level", "ones"], ["projected"]),
], [helper.make_tensor_value_info("features", TensorProto.FLOAT, [1, "T", 99])],
    [helper.make_tensor_value_info("projected", TensorProto.FLOAT, [1, "T", 128])],
    [const("start", [15], np.int64), const("end", [16], np.int64), const("axis", [2], np.int64),
     const("ones", [1.0] * 128)])

# Encoder: context [1, F + 12, 128] and 12 states -> logits [1, F, 58] of the last F rows, and the
# states passed on unchanged as next_state_0..11; 0 blank, 6 "E".
weight, bias = level_logits(58, 0, tokens.index("E"), 2.0)
state_shapes = [([1, 128, 128], TensorProto.FLOAT), ([1, 128, 4], TensorProto.FLOAT), ([1], TensorProto.INT64)]
model(os.path.join(assets, "cwnet", "stateful-encoder.onnx"), [
    helper.make_node("Slice", ["context", "skip", "last", "axes"], ["level"]),
    helper.make_node("Mul", ["level", "weight"], ["scaled"]),
    helper.make_node("Add", ["scaled", "bias"], ["logits"]),
] + [helper.make_node("Identity", [f"state_{i}"], [f"next_state_{i}"]) for i in range(12)],
    [helper.make_tensor_value_info("context", TensorProto.FLOAT, [1, "C", 128])] +
    [helper.make_tensor_value_info(f"state_{i}", state_shapes[i % 3][1], state_shapes[i % 3][0]) for i in range(12)],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "F", 58])] +
    [helper.make_tensor_value_info(f"next_state_{i}", state_shapes[i % 3][1], state_shapes[i % 3][0]) for i in range(12)],
    [const("skip", [12, 0], np.int64), const("last", [2**62, 1], np.int64), const("axes", [1, 2], np.int64),
     const("weight", weight), const("bias", bias)])

for name in ["deepcw-narrow.onnx", "deepcw-narrow.json"] + [f"cwnet/{f}" for f in
             ["frontend.json", "streaming.json", "vocabulary.json", "feature-projection.onnx", "stateful-encoder.onnx"]]:
    data = open(os.path.join(assets, name), "rb").read()
    print(name, len(data), hashlib.sha256(data).hexdigest())
