package com.elriza.elriza_flutter_app

import io.flutter.embedding.android.FlutterActivity

// Flutter 桥接页面：FlutterActivity 负责创建 Flutter 引擎并展示 Flutter UI。
class MainActivity : FlutterActivity()
